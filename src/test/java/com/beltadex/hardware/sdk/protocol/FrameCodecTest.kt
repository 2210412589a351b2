/*
 * Checks the frame codec for RS485 and CAN: requests built by the create functions and turned into
 * bytes by getFrameData, and replies turned back into RS485FrameAck, RS485Frame and CanFrameAck by
 * getFrameAckData. The cases cover byte order of addresses and CRCs, how registers are padded, and
 * refusal of wrong sizes and checksums. The file also holds the assertThrows and hex helpers the
 * other test classes import.
 */
package com.beltadex.hardware.sdk.protocol

import com.beltadex.hardware.sdk.protocol.annotations.getFrameAckData
import com.beltadex.hardware.sdk.protocol.annotations.getFrameData
import com.beltadex.hardware.sdk.util.Checksums
import com.beltadex.hardware.sdk.util.toHex
import java.security.InvalidParameterException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class FrameCodecTest {

    @Test
    fun rs485FramesEncodeWithCrcHighByteFirstAndAcksDecode() {
        // The register address goes out as given; the CRC-16/MODBUS follows high byte first.
        assertEquals("01 03 00 00 00 01 0A 84", createReadRS485Frame(1, byteArrayOf(0, 0), 1).getFrameData().toHex())
        val write = getFrameData(createWriteRS485Frame(2, byteArrayOf(0x00, 0x11), byteArrayOf(0x04, 0xFF.toByte())))
        assertEquals("02 06 00 11 04 FF", write.copyOf(6).toHex())
        // The CRC over the six bytes before it matches bytes 6 and 7 read high byte first.
        assertEquals(Checksums.crc16Modbus(write, 0, 6), ((write[6].toInt() and 0xFF) shl 8) or (write[7].toInt() and 0xFF))

        // Replies carry the CRC low byte first; the big-endian payload is stored reversed.
        val ack = hex("01 03 04 12 34 56 78").let(Checksums::appendCrc16ModbusLE).getFrameAckData<RS485FrameAck>()
        assertEquals(1.toByte(), ack.slaveAddress)
        assertEquals(4.toByte(), ack.payloadSize)
        assertEquals("78 56 34 12", ack.payload.toHex())
        // getRegister(n) returns 2n bytes from the end of the stored payload: one register gives
        // 34 12, three pad the four bytes with two leading zeros.
        assertEquals("34 12", ack.getRegister(1).toHex())
        assertEquals("00 00 78 56 34 12", ack.getRegister(3).toHex())
        // Fixed-length fields and the CRC trailer make the whole frame.
        val request = hex("01 06 00 11 04 FF").let(Checksums::appendCrc16ModbusLE).getFrameAckData<RS485Frame>()
        // A request frame parses back into its register address 00 11 and value 04 FF.
        assertEquals("00 11 04 FF", (request.registerStartAddress + request.registerSizeOrValue).toHex())
    }

    @Test
    fun canFramesEncodeLittleEndianWithObjectIndexLowByteFirst() {
        // 0x40 is a read; index 0x6010 goes out low byte first as 10 60, then the sub-index and
        // four zero bytes.
        assertEquals("40 10 60 00 00 00 00 00", createReadCanFrame(byteArrayOf(0x60, 0x10), 0).getFrameData().toHex())
        // The write command byte follows the data size: 2B for two bytes, 2F for one, 23 for four.
        assertEquals("2B 11 60 00 FF 02 00 00",
            createWriteCanFrame(2, byteArrayOf(0x60, 0x11), 0, byteArrayOf(0xFF.toByte(), 0x02)).getFrameData().toHex())
        assertEquals("2F 11 60 01 05 00 00 00", createWriteCanFrame(1, byteArrayOf(0x60, 0x11), 1, byteArrayOf(5)).getFrameData().toHex())
        assertEquals("23", createWriteCanFrame(4, byteArrayOf(0x60, 0x11), 0, ByteArray(4)).getFrameData().take(1).toByteArray().toHex())
        // @IntRange admits 3, but no CAN download command has 3 bytes.
        assertThrows<InvalidParameterException> { createWriteCanFrame(3, byteArrayOf(0x60, 0x11), 0, ByteArray(3)) }

        val ack = hex("4B 10 60 02 03 01 00 00").getFrameAckData<CanFrameAck>()
        // Reply 4B carries two bytes, 4F one and 43 four; 60 answers a write and carries none, so
        // asking its size throws.
        assertEquals(2, ack.getWriteOrReadByteSize())
        assertArrayEquals(byteArrayOf(0x60, 0x10), ack.objectRef)
        assertEquals(2.toByte(), ack.objectSubRef)
        assertEquals("03 01", ack.getRegister(2).toHex())
        // Unlike RS485, CAN pads after the data: six bytes from two give 03 01 and four zeros.
        assertEquals("03 01 00 00 00 00", ack.getRegister(6).toHex())
        assertEquals(1, hex("4F 10 60 00 00 00 00 00").getFrameAckData<CanFrameAck>().getWriteOrReadByteSize())
        assertEquals(4, hex("43 10 60 00 00 00 00 00").getFrameAckData<CanFrameAck>().getWriteOrReadByteSize())
        assertThrows<InvalidParameterException> { hex("60 10 60 00 00 00 00 00").getFrameAckData<CanFrameAck>().getWriteOrReadByteSize() }
    }

    @Test
    fun acksWithTheWrongSizeOrChecksumAreRefused() {
        // A CAN ack must be eight bytes; seven are refused.
        assertThrows<FrameAckErrorException> { hex("4B 10 60 00 03 01 00").getFrameAckData<CanFrameAck>() }
        assertThrows<FrameAckErrorException> { hex("01 03").getFrameAckData<RS485FrameAck>() }
        // Raising the last CRC byte by one makes the checksum fail while the size still fits.
        val bad = Checksums.appendCrc16ModbusLE(hex("01 03 02 00 01")).also { it[it.size - 1] = (it.last() + 1).toByte() }
        assertThrows<FrameAckCheckSumException> { bad.getFrameAckData<RS485FrameAck>() }
        // An empty ack has no register to give.
        assertThrows<IllegalArgumentException> { RS485FrameAck().getRegister(0) }
    }
}

/**
 * Reified wrapper around JUnit's assertThrows, so callers name the exception only as a type
 * argument; it returns the exception thrown.
 */
inline fun <reified T : Throwable> assertThrows(noinline block: () -> Unit): T =
    org.junit.Assert.assertThrows(T::class.java, block)

/** Bytes from hex pairs separated by spaces, as toHex prints them. */
fun hex(s: String) = s.split(' ').map { it.toInt(16).toByte() }.toByteArray()
