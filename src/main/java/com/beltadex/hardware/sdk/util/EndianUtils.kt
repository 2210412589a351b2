/*
 * Turns Ints into four bytes in either byte order, and reverses arrays of any length to switch
 * between the two orders.
 */
package com.beltadex.hardware.sdk.util

object EndianUtils {
    /** 大端转小端、小端转大端（对称） */
    fun swapEndian(bytes: ByteArray): ByteArray = bytes.reversedArray()

    /** 转为大端字节数组 */
    fun toBigEndian(value: Int): ByteArray {
        // 0x01020304 gives 01 02 03 04, and toByte keeps only the low eight bits of each shifted
        // value.
        return byteArrayOf(
            (value ushr 24).toByte(),
            (value ushr 16).toByte(),
            (value ushr 8).toByte(),
            value.toByte()
        )
    }

    /** 转为小端字节数组 */
    fun toLittleEndian(value: Int): ByteArray {
        return byteArrayOf(
            value.toByte(),
            (value ushr 8).toByte(),
            (value ushr 16).toByte(),
            (value ushr 24).toByte()
        )
    }
}
