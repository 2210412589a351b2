/*
 * Passes bytes through unchanged: the "bytes" argument goes out as is, or empty if missing or not
 * a ByteArray.
 */
package com.beltadex.hardware.sdk.protocol

object RawProtocol : Protocol {
    override val id = ProtocolId.RAW
    override fun encode(cmd: HwCommand) = (cmd.args["bytes"] as? ByteArray) ?: ByteArray(0)
    override fun tryDecode(buffer: ByteArray): List<HwResponse> =
        if (buffer.isNotEmpty()) listOf(HwResponse(ok = true, parsed = buffer.copyOf())) else emptyList()
}
