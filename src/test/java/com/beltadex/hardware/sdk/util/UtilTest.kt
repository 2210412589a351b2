/*
 * Tests the util helpers: CanWire's envelope around a CAN frame, the Checksums functions against
 * their check values, appended checksums that verify and then fail once tampered with, the
 * byte-order helpers, asBytes and addChecksum. Most checksums run over "123456789"; the Fletcher
 * sums use "abcde" and a 1001-byte array.
 */
package com.beltadex.hardware.sdk.util

import com.beltadex.hardware.sdk.protocol.annotations.CheckSumType
import com.beltadex.hardware.sdk.protocol.assertThrows
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilTest {
    /**
     * The usual input for checksum check values.
     */
    private val check = "123456789".toByteArray()

    @Test
    fun canWirePacksAndUnpacks() {
        val packed = CanWire.pack(0x601, byteArrayOf(1, 2, 3))
        // A 7-byte header, starting with the CA marker and ending with the dlc, comes before the
        // data; id 0x601 appears in it as 00 00 06 01.
        assertEquals("CA 00 00 00 06 01 03 01 02 03", packed.toHex())
        // Unpacking reads dlc bytes and ignores the extra byte behind them.
        val f = CanWire.tryUnpack(packed + byteArrayOf(9))!!
        assertEquals(0x601, f.id)
        assertEquals(3, f.dlc)
        assertArrayEquals(byteArrayOf(1, 2, 3), f.data)
        assertFalse(f.ext || f.rtr || f.fd)

        // With ext, rtr and fd set, a 29-bit id and 12 data bytes survive the round trip, flags
        // included.
        val flagged = CanWire.tryUnpack(CanWire.pack(0x1ABCDEF0, ByteArray(12), ext = true, rtr = true, fd = true))!!
        assertEquals(0x1ABCDEF0, flagged.id)
        assertTrue(flagged.ext && flagged.rtr && flagged.fd)
    }

    @Test
    fun canWireRejectsWhatItCannotFrame() {
        // Each bad envelope unpacks to null rather than throwing: a header cut short, a zeroed
        // marker, version 1, and data shorter than the dlc (copyOf(10) keeps 3 of the 4 bytes).
        assertNull(CanWire.tryUnpack(packedShort()))
        assertNull(CanWire.tryUnpack(CanWire.pack(0x601, ByteArray(2)).also { it[0] = 0 }))
        assertNull(CanWire.tryUnpack(CanWire.pack(0x601, ByteArray(2), version = 1)))
        assertNull(CanWire.tryUnpack(CanWire.pack(0x601, ByteArray(4)).copyOf(10)))
        // Packing nine bytes without fd, or a version of 32, throws instead.
        assertThrows<IllegalArgumentException> { CanWire.pack(0x601, ByteArray(9)) }
        assertThrows<IllegalArgumentException> { CanWire.pack(0x601, ByteArray(1), version = 32) }
    }

    private fun packedShort() = byteArrayOf(0xCA.toByte(), 0, 0, 0, 6, 1)

    @Test
    fun checksumsGiveTheStandardCheckValues() {
        assertEquals(0x31, Checksums.xor(check))
        assertEquals(0xDD, Checksums.sum8(check))
        assertEquals(0x23, Checksums.lrc(check))
        assertEquals(0x01DD, Checksums.sum16(check))
        assertEquals(0xF4, Checksums.crc8Atm(check))
        assertEquals(0x4B37, Checksums.crc16Modbus(check))
        assertEquals(0x29B1, Checksums.crc16CcittFalse(check))
        assertEquals(0xC8F0, Checksums.fletcher16("abcde".toByteArray()))
        assertEquals(0x4FF029C7L, Checksums.fletcher32("abcde".toByteArray()))
        // Past one 360-byte chunk the sums still reduce modulo 65535.
        assertEquals(0x8AE494E7L, Checksums.fletcher32(ByteArray(1001) { (it * 7).toByte() }))
        assertEquals(0xCBF43926L, Checksums.crc32(check))
        // Feeding the CRC in two pieces gives the same value as feeding it at once.
        assertEquals(0x4B37, Checksums.Crc16Modbus().update(check, 0, 4).update(check, 4).value())
        assertEquals(0xCBF43926L, Checksums.Crc32().update(check).value())
        // toHex16LE prints the low byte first; toHex32 keeps only the low 32 bits.
        assertEquals("374B", Checksums.toHex16LE(0x4B37))
        assertEquals("000ABCDE", Checksums.toHex32(0x1000ABCDEL))
    }

    @Test
    fun appendedChecksumsVerifyAndTamperedOnesDoNot() {
        val pairs = mapOf(
            "xor" to Checksums.appendXor(check),
            "crc16_modbus_le" to Checksums.appendCrc16ModbusLE(check),
            "crc16_ccitt_be" to Checksums.appendCrc16CcittBE(check),
            "crc32_le" to Checksums.appendCrc32LE(check),
            "crc32_be" to Checksums.appendCrc32BE(check),
        )
        for ((kind, frame) in pairs) {
            // Each appended frame verifies under its kind name, and fails once byte 0 is zeroed.
            assertTrue(kind, Checksums.verify(frame, kind))
            assertFalse(kind, Checksums.verify(frame.copyOf().also { it[0] = 0 }, kind))
        }
        assertEquals("4B 37", Checksums.appendCrc16ModbusBE(check).takeLast(2).toByteArray().toHex())
        // An appended LRC makes the 8-bit sum of the whole frame zero.
        assertEquals(0, Checksums.sum8(Checksums.appendLrc(check)))
        assertEquals(listOf<Byte>(0xF4.toByte()), Checksums.appendCrc8Atm(check).takeLast(1))
        // An unknown kind throws, and a frame shorter than a four-byte CRC cannot be checked.
        assertThrows<IllegalStateException> { Checksums.verify(check, "md5") }
        assertThrows<IllegalArgumentException> { Checksums.verifyCrc32LE(ByteArray(3)) }
    }

    @Test
    fun byteHelpersKeepTheirByteOrders() {
        assertEquals("78 56 34 12", 0x12345678.toLittleEndianBytes().toHex())
        // Int.toByteArray is little-endian too, like toLittleEndianBytes.
        assertEquals("78 56 34 12", 0x12345678.toByteArray().toHex())
        assertEquals("34 12", 0x1234.toShort().toLittleEndianBytes().toHex())
        assertEquals("12 34 56 78", EndianUtils.toBigEndian(0x12345678).toHex())
        assertEquals("78 56 34 12", EndianUtils.toLittleEndian(0x12345678).toHex())
        assertEquals("03 02 01", EndianUtils.swapEndian(byteArrayOf(1, 2, 3)).toHex())
        // false leaves out the spaces.
        assertEquals("0102", byteArrayOf(1, 2).toHex(false))

        // asBytes gives a string's text, a list's toString, and nothing for null.
        assertEquals("ab", String(("ab" as Any?).asBytes()))
        assertEquals("[1, 2]", String(listOf(1, 2).asBytes()))
        assertEquals(0, (null as Any?).asBytes().size)
        // Checksums are put before the data, low byte first.
        assertEquals("37 4B 00 00 31", addChecksum(check, CheckSumType.CRC16).take(5).toByteArray().toHex())
        assertEquals("26 39 F4 CB", addChecksum(check, CheckSumType.CRC32).take(4).toByteArray().toHex())
        // XOR leaves the data unchanged.
        assertArrayEquals(check, addChecksum(check, CheckSumType.XOR))
    }
}
