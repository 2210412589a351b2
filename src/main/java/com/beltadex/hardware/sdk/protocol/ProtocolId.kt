/*
 * Identifiers used as keys when protocols are registered and looked up.
 */
package com.beltadex.hardware.sdk.protocol

enum class ProtocolId { RAW, MODBUS_RTU, TEMPLATE }
