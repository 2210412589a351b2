/*
 * Common contract for turning commands into bytes and received bytes into responses.
 */
package com.beltadex.hardware.sdk.protocol

interface Protocol {
    val id: ProtocolId
    fun encode(cmd: HwCommand): ByteArray
    fun tryDecode(buffer: ByteArray): List<HwResponse>
}
