/*
 * Selects a sub-session's addressing: a CAN ID with a match mask, an RS485 slave ID, or a BLE
 * UUID.
 */
package com.beltadex.hardware.sdk.subsession

sealed class RouteSpec {
    data class Can(val id: Int, val mask: Int = 0x7FF) : RouteSpec()
    data class RS485(val slaveId: Int) : RouteSpec()
    data class Ble(val uuid: String) : RouteSpec()
}
