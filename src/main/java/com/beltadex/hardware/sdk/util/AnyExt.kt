/*
 * Byte helpers for building payloads: they turn any value into UTF-8 bytes, put checksums in front
 * of data, encode integers little-endian and make hex dumps.
 */
package com.beltadex.hardware.sdk.util

import com.beltadex.hardware.sdk.protocol.annotations.CheckSumType

fun Any?.asBytes(): ByteArray = when (this) {
    is ByteArray -> this
    is String -> toByteArray(Charsets.UTF_8)
    is Map<*, *> -> this.toString().toByteArray(Charsets.UTF_8)
    is List<*> -> this.toString().toByteArray(Charsets.UTF_8)
    // Null becomes an empty array. Map and List are encoded from their toString text, the same as
    // any other object.
    null -> ByteArray(0)
    else -> toString().toByteArray(Charsets.UTF_8)
}


/**
 * CRC16 and CRC32 put the checksum bytes before data, and any other type returns data unchanged.
 */
fun addChecksum(data: ByteArray, checksumType: CheckSumType): ByteArray {
    return when (checksumType) {
        CheckSumType.CRC16 -> {
            val crc = Checksums.crc16Modbus(data)
            crc.toLittleEndianBytes() + data
        }

        CheckSumType.CRC32 -> {
            val crc = Checksums.crc32(data)
            crc.toInt().toByteArray() + data
        }

        else -> data
    }
}

/**
 * Least significant byte first, so 0x12345678 gives 78 56 34 12.
 */
fun Int.toLittleEndianBytes(): ByteArray {
    return ByteArray(4).apply {
        this[0] = (this@toLittleEndianBytes and 0xFF).toByte()
        this[1] = ((this@toLittleEndianBytes shr 8) and 0xFF).toByte()
        this[2] = ((this@toLittleEndianBytes shr 16) and 0xFF).toByte()
        this[3] = ((this@toLittleEndianBytes shr 24) and 0xFF).toByte()
    }
}

/**
 * For example, 0x1234 gives 34 12.
 */
fun Short.toLittleEndianBytes(): ByteArray {
    return ByteArray(2).apply {
        this[0] = (this@toLittleEndianBytes.toInt() and 0xFF).toByte()
        this[1] = ((this@toLittleEndianBytes.toInt() shr 8) and 0xFF).toByte()
    }
}

/**
 * Uses the same little-endian order as Int.toLittleEndianBytes.
 */
fun Int.toByteArray(): ByteArray {
    return ByteArray(4).apply {
        this[0] = (this@toByteArray and 0xFF).toByte()
        this[1] = ((this@toByteArray shr 8) and 0xFF).toByte()
        this[2] = ((this@toByteArray shr 16) and 0xFF).toByte()
        this[3] = ((this@toByteArray shr 24) and 0xFF).toByte()
    }
}

/**
 * Each byte prints as two uppercase hex digits, and negative bytes print as their unsigned value:
 * [0x0A, -1] gives "0A FF".
 */
fun ByteArray.toHex(useSpace: Boolean = true): String =
    joinToString(separator = if (useSpace) " " else "") { "%02X".format(it) }
