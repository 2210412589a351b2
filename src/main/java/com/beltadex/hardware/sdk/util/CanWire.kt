/*
 * Wraps a CAN message in a byte envelope for the parent channel and parses it back. pack writes a
 * 7-byte header followed by the payload. tryUnpack checks the same header and returns null, rather
 * than throwing, for anything it rejects.
 */
package com.beltadex.hardware.sdk.util

object CanWire {
    const val MAGIC0: Byte = 0xCA.toByte()

    // bit0 = 标准/扩展，bit1 = 普通/RTR，bit2 = 经典/CAN FD
    private const val FLAG_EXT = 0x01
    private const val FLAG_RTR = 0x02
    private const val FLAG_FD = 0x04

    fun pack(
        canId: Int,
        data: ByteArray,
        ext: Boolean = false,
        rtr: Boolean = false,
        fd: Boolean = false,
        version: Int = 0 // 0~31
    ): ByteArray {
        require(version in 0..31) { "version out of range" }

        val maxLen = if (fd) 64 else 8
        // Classic frames carry at most 8 bytes and FD frames at most 64, so the length always fits
        // in the single length byte.
        require(data.size <= maxLen) { "DLC out of range" }

        val flags = (if (ext) FLAG_EXT else 0) or
                (if (rtr) FLAG_RTR else 0) or
                (if (fd) FLAG_FD else 0)

        // Version takes the top five bits and the flags the low three: version 1 with FD gives
        // 0x0C.
        val verAndFlags = ((version and 0x1F) shl 3) or (flags and 0x07)

        val header = ByteArray(7)
        header[0] = MAGIC0
        header[1] = verAndFlags.toByte()
        // CAN ID 先高后低
        header[2] = ((canId ushr 24) and 0xFF).toByte()
        header[3] = ((canId ushr 16) and 0xFF).toByte()
        header[4] = ((canId ushr 8) and 0xFF).toByte()
        header[5] = (canId and 0xFF).toByte()
        // For example, pack(0x601, [1, 2]) yields CA 00 00 00 06 01 02 01 02.
        header[6] = data.size.toByte()

        return header + data
    }

    data class Frame(
        val id: Int,
        val dlc: Int,
        val data: ByteArray, // 注意：长度=dlc
        val ext: Boolean = false,
        val rtr: Boolean = false,
        val fd: Boolean = false,
        val version: Int = 0
    )

    fun tryUnpack(bytes: ByteArray): Frame? {
        if (bytes.size < 7) return null
        if (bytes[0] != MAGIC0) return null

        val verAndFlags = bytes[1].toInt() and 0xFF
        val version = (verAndFlags ushr 3) and 0x1F
        /**
         * Only version 0 is accepted here, although pack allows 0..31.
         */
        if (version != 0) return null

        val flags = verAndFlags and 0x07
        val id = ((bytes[2].toInt() and 0xFF) shl 24) or
                ((bytes[3].toInt() and 0xFF) shl 16) or
                ((bytes[4].toInt() and 0xFF) shl 8) or
                (bytes[5].toInt() and 0xFF)
        val dlc = bytes[6].toInt() and 0xFF
        /**
         * Truncated payloads are rejected, and any bytes past 7 + dlc are ignored.
         */
        if (bytes.size < 7 + dlc) return null

        val data = bytes.copyOfRange(7, 7 + dlc)
        return Frame(
            id = id, dlc = dlc, data = data,
            ext = (flags and FLAG_EXT) != 0,
            rtr = (flags and FLAG_RTR) != 0,
            fd = (flags and FLAG_FD) != 0,
            version = version
        )
    }
}
