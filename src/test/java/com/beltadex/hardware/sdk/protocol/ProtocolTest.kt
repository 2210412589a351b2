/*
 * Tests the protocol objects: ModbusRtuProtocol turns HwCommand verbs into Modbus RTU frames and
 * splits incoming bytes into HwResponse values, skipping damaged bytes and holding back incomplete
 * frames. RawProtocol passes bytes through both ways. DefaultProtocolProvider and ProtocolRegistry
 * must hand back those same objects by ProtocolId.
 */
package com.beltadex.hardware.sdk.protocol

import com.beltadex.hardware.sdk.util.toHex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {
    /**
     * The list of register values in a decoded reply's parsed map.
     */
    private fun values(r: HwResponse) = (r.parsed as Map<*, *>)["values"]

    @Test
    fun modbusRtuEncodesItsThreeVerbs() {
        // Defaults are slave 1, address 0 and one register; the CRC follows low byte first, 84 0A,
        // where createReadRS485Frame sends the same six bytes with 0A 84.
        assertEquals("01 03 00 00 00 01 84 0A", ModbusRtuProtocol.encode(HwCommand("readHolding")).toHex())
        assertEquals("01 06 00 01 00 03 98 0B",
            ModbusRtuProtocol.encode(HwCommand("writeSingle", mapOf("addr" to 1, "value" to 3))).toHex())
        // Two registers, four data bytes: 10 becomes 00 0A and 258 becomes 01 02.
        assertEquals("01 10 00 01 00 02 04 00 0A 01 02 92 30",
            ModbusRtuProtocol.encode(HwCommand("writeMultiple", mapOf("addr" to 1, "values" to listOf(10, 258)))).toHex())
        // A verb other than the three throws.
        assertThrows<IllegalStateException> { ModbusRtuProtocol.encode(HwCommand("readCoils")) }
    }

    @Test
    fun modbusRtuDecodesRepliesAndExceptionsAndResynchronises() {
        val reply = hex("01 03 02 00 2A 39 9B")
        val one = ModbusRtuProtocol.tryDecode(reply).single()
        assertTrue(one.ok)
        // The reply's two bytes 00 2A give the value 42.
        assertEquals(mapOf("slave" to 1, "func" to 3, "values" to listOf(42)), one.parsed)

        // 0x83 is function 3 with the high bit set, so exception code 2 comes back as a failed
        // response.
        assertEquals(listOf(HwResponse(false, error = "modbus_exception_2")), ModbusRtuProtocol.tryDecode(hex("01 83 02 C0 F1")))

        // A frame whose CRC fails is skipped a byte at a time until the next good frame.
        val good = hex("01 03 02 00 11 78 48")
        // Changing byte 4 breaks the first frame's CRC, so only the good copy behind it is
        // decoded.
        val corrupted = good.copyOf().also { it[4] = 0x12 }
        assertEquals(listOf(listOf(0x11)), ModbusRtuProtocol.tryDecode(corrupted + good).map(::values))
        // Skipping through a write echo meets 0x80, but without a good CRC that is no exception.
        val echo = ModbusRtuProtocol.encode(HwCommand("writeSingle", mapOf("addr" to 0x11, "value" to 0x8000)))
        assertEquals(emptyList<HwResponse>(), ModbusRtuProtocol.tryDecode(echo))

        // A frame still arriving yields nothing yet, and frames before it are kept.
        assertEquals(emptyList<HwResponse>(), ModbusRtuProtocol.tryDecode(hex("01 03 04 00 01 00")))
        // The complete reply before the partial one is still returned.
        assertEquals(1, ModbusRtuProtocol.tryDecode(reply + hex("01 03 04 00 01")).size)
    }

    @Test
    fun rawProtocolAndProviderRegisterWhatTheyServe() {
        val bytes = byteArrayOf(1, 2, 3)
        assertArrayEquals(bytes, RawProtocol.encode(HwCommand("any", mapOf("bytes" to bytes))))
        // Anything but a ByteArray under bytes encodes to no bytes.
        assertEquals(0, RawProtocol.encode(HwCommand("any", mapOf("bytes" to "text"))).size)
        assertArrayEquals(bytes, RawProtocol.tryDecode(bytes).single().parsed as ByteArray)
        assertEquals(emptyList<HwResponse>(), RawProtocol.tryDecode(ByteArray(0)))

        assertSame(RawProtocol, DefaultProtocolProvider.getOrCreate(ProtocolId.RAW))
        assertSame(ModbusRtuProtocol, DefaultProtocolProvider.getOrCreate(ProtocolId.MODBUS_RTU))
        assertSame(ModbusRtuProtocol, ProtocolRegistry.get(ProtocolId.MODBUS_RTU))
        assertTrue(ProtocolRegistry.list().containsAll(listOf(ProtocolId.RAW, ProtocolId.MODBUS_RTU)))
        // TEMPLATE has no protocol to give, with or without a blank second argument.
        assertThrows<IllegalArgumentException> { DefaultProtocolProvider.getOrCreate(ProtocolId.TEMPLATE) }
        assertThrows<IllegalArgumentException> { DefaultProtocolProvider.getOrCreate(ProtocolId.TEMPLATE, " ") }
    }
}
