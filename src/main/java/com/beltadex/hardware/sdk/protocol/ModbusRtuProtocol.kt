/*
 * Builds Modbus RTU request frames from command verbs and scans received bytes for
 * read-holding-register replies and exception replies. encode picks a frame layout by verb and
 * passes the result through appendCrcLE. tryDecode walks the buffer, checks each candidate frame
 * with crcOk, and moves forward one byte whenever nothing matches.
 */
package com.beltadex.hardware.sdk.protocol

import com.beltadex.hardware.sdk.util.Checksums

object ModbusRtuProtocol : Protocol {
    override val id = ProtocolId.MODBUS_RTU

    /**
     * Addresses, quantities and values are written high byte first; only the CRC is written low
     * byte first. Each argument must be a Number or the cast throws. Missing arguments default to
     * slave 1, address 0, quantity 1 and value 0.
     */
    override fun encode(cmd: HwCommand): ByteArray = when (cmd.verb) {
        "readHolding" -> {
            val slave = (cmd.args["slave"] ?: 1) as Number
            val addr = (cmd.args["addr"] ?: 0) as Number
            val qty = (cmd.args["qty"] ?: 1) as Number
            val pdu = byteArrayOf(
                slave.toByte(), 0x03,
                ((addr.toInt() ushr 8) and 0xFF).toByte(), (addr.toInt() and 0xFF).toByte(),
                ((qty.toInt() ushr 8) and 0xFF).toByte(), (qty.toInt() and 0xFF).toByte()
            )
            appendCrcLE(pdu)
        }
        "writeSingle" -> {
            val slave = (cmd.args["slave"] ?: 1) as Number
            val addr = (cmd.args["addr"] ?: 0) as Number
            val value = (cmd.args["value"] ?: 0) as Number
            val pdu = byteArrayOf(
                slave.toByte(), 0x06,
                ((addr.toInt() ushr 8) and 0xFF).toByte(), (addr.toInt() and 0xFF).toByte(),
                ((value.toInt() ushr 8) and 0xFF).toByte(), (value.toInt() and 0xFF).toByte()
            )
            appendCrcLE(pdu)
        }
        "writeMultiple" -> {
            val slave = (cmd.args["slave"] ?: 1) as Number
            val addr = (cmd.args["addr"] ?: 0) as Number
            // A missing or non-list values argument gives zero registers, and each value keeps
            // only its low 16 bits. For example, values [0x1234, 5] at addr 0 give the head 01 10
            // 00 00 00 02 04, then the data 12 34 00 05, then the CRC.
            val values = (cmd.args["values"] as? List<*>)?.map { (it as Number).toInt() } ?: emptyList()
            val qty = values.size
            val byteCount = qty * 2
            val head = byteArrayOf(
                slave.toByte(), 0x10,
                ((addr.toInt() ushr 8) and 0xFF).toByte(), (addr.toInt() and 0xFF).toByte(),
                ((qty ushr 8) and 0xFF).toByte(), (qty and 0xFF).toByte(),
                byteCount.toByte()
            )
            val data = ByteArray(byteCount)
            var p = 0
            for (v in values) {
                data[p++] = ((v ushr 8) and 0xFF).toByte()
                data[p++] = (v and 0xFF).toByte()
            }
            appendCrcLE(head + data)
        }
        else -> error("Unsupported verb: ${cmd.verb}")
    }

    override fun tryDecode(buffer: ByteArray): List<HwResponse> {
        // Fewer than five bytes cannot hold even an exception frame, which is slave, function,
        // code and two CRC bytes.
        if (buffer.size < 5) return emptyList()
        val out = mutableListOf<HwResponse>()
        var i = 0
        while (i + 5 <= buffer.size) {
            val slave = buffer[i].toInt() and 0xFF
            val func = buffer[i + 1].toInt() and 0xFF

            // 异常帧
            if (func and 0x80 != 0) {
                if (i + 5 <= buffer.size) {
                    // A bad CRC means this is no exception frame: move on one byte, as below.
                    if (!crcOk(buffer, i, 5)) { i += 1; continue }
                    val code = buffer[i + 2].toInt() and 0xFF
                    out += HwResponse(false, error = "modbus_exception_$code")
                    i += 5
                    continue
                }
                break
            }

            // 读保持寄存器
            if (func == 0x03) {
                // Frame length is slave, function, byte count, bc data bytes and two CRC bytes, so
                // bc = 4 gives 9 bytes. A frame cut off by the end of the buffer stops the scan
                // and yields nothing.
                val bc = buffer[i + 2].toInt() and 0xFF
                val frameLen = 3 + bc + 2
                if (i + frameLen > buffer.size) break
                if (!crcOk(buffer, i, frameLen)) { i += 1; continue } // 丢错一位重试
                val regs = ArrayList<Int>(bc / 2)
                var p = i + 3
                while (p < i + 3 + bc) {
                    val v = ((buffer[p].toInt() and 0xFF) shl 8) or (buffer[p + 1].toInt() and 0xFF)
                    regs.add(v); p += 2
                }
                out += HwResponse(
                    ok = true,
                    parsed = mapOf("slave" to slave, "func" to func, "values" to regs)
                )
                i += frameLen
                continue
            }

            // 未识别/暂不支持：后移一位尝试重同步
            i += 1
        }
        // Write echoes (0x06, 0x10) and other function codes are never matched, so they produce no
        // response. The caller only gets the responses, not how many bytes were used.
        return out
    }

    /**
     * Returns a new array with the CRC appended low byte first; the input array is left unchanged.
     */
    private fun appendCrcLE(pdu: ByteArray): ByteArray {
        val crc = Checksums.crc16Modbus(pdu)
        val bs = byteArrayOf((crc and 0xFF).toByte(), ((crc ushr 8) and 0xFF).toByte())
        return pdu + bs
    }

    private fun crcOk(buf: ByteArray, off: Int, len: Int) : Boolean {
        // Reads the stored CRC low byte first from the frame's last two bytes and compares it with
        // the CRC of all bytes before them.
        val expect = ((buf[off + len - 1].toInt() and 0xFF) shl 8) or (buf[off + len - 2].toInt() and 0xFF)
        val calc = Checksums.crc16Modbus(buf, off, len - 2)
        return expect == calc
    }
}
