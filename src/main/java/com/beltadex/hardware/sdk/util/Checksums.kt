/*
 * Computes checksums and CRCs over a byte-array range given by offset and len, writes 16- and
 * 32-bit results as hex text or byte pairs in either order, appends a checksum to a frame body,
 * and checks the checksum at the end of a received frame. The append helpers always cover the
 * whole body and return a new array. The verify helpers split off the trailing 1, 2 or 4 bytes,
 * recompute over the rest and compare. The two CRC-16 lookup tables are built lazily on first use.
 * The MODBUS table is shared by the one-shot function and the streaming class, whose register
 * persists across update calls until reset.
 */
package com.beltadex.hardware.sdk.util

import java.util.zip.CRC32

/**
 * Common checksum algorithms used in embedded/serial protocols.
 *
 * All functions are pure JVM and work on byte arrays or stream chunks.
 * Little-endian/big-endian helpers provided for parser compatibility.
 */
object Checksums {
    // ---------- Simple 8-bit ----------

    /** XOR over all bytes (1B result). */
    @JvmStatic
    fun xor(data: ByteArray, offset: Int = 0, len: Int = data.size - offset): Int {
        var x = 0
        // Each byte is masked to 0..255 first so a negative byte carries no sign bits into the
        // result; e.g. 0x12 and 0x34 give 0x26. An empty range gives 0.
        for (i in offset until offset + len) x = x xor (data[i].toInt() and 0xFF)
        return x and 0xFF
    }

    /** 8-bit sum (mod 256). */
    @JvmStatic
    fun sum8(data: ByteArray, offset: Int = 0, len: Int = data.size - offset): Int {
        var s = 0
        // Masking on every step keeps s mod 256, so 0xF0 plus 0x20 gives 0x10 rather than 0x110.
        for (i in offset until offset + len) s = (s + (data[i].toInt() and 0xFF)) and 0xFF
        return s
    }

    /**
     * LRC (Longitudinal Redundancy Check): 2's complement of 8-bit sum.
     * Commonly used in ASCII protocols (e.g., MODBUS ASCII).
     */
    @JvmStatic
    fun lrc(data: ByteArray, offset: Int = 0, len: Int = data.size - offset): Int {
        val s = sum8(data, offset, len)
        // Negating and masking gives the byte that brings the 8-bit sum back to zero: a sum of
        // 0x10 yields 0xF0, and 0x10 + 0xF0 = 0x100, which is 0 mod 256.
        return (-s) and 0xFF
    }

    // ---------- Sum16 ----------

    /** 16-bit sum (mod 65536). */
    @JvmStatic
    fun sum16(data: ByteArray, offset: Int = 0, len: Int = data.size - offset): Int {
        var s = 0
        // Same as sum8, but the mask keeps 16 bits, so carries out of the low byte are kept until
        // the total passes 0xFFFF.
        for (i in offset until offset + len) s = (s + (data[i].toInt() and 0xFF)) and 0xFFFF
        return s
    }

    // ---------- CRC-8 (ATM) ----------

    /**
     * CRC-8/ATM, bitwise, MSB first, each data bit XORed into the register's top bit:
     *   polynomial: 0x07
     *   init: 0x00
     */
    @JvmStatic
    fun crc8Atm(data: ByteArray, offset: Int = 0, len: Int = data.size - offset): Int {
        var crc = 0
        for (i in offset until offset + len) {
            // cur is shifted left alongside crc, so bit 7 of cur is always the next data bit to
            // mix in.
            var cur = data[i].toInt() and 0xFF
            for (b in 0 until 8) {
                // The top bit, mixed with the next data bit (MSB first), must be read before the
                // shift, because the shift discards it.
                val mix = (((crc xor cur) and 0x80) != 0)
                crc = (crc shl 1) and 0xFF
                // Shift and XOR are both masked so the register stays within 8 bits; input bytes
                // that are all 0x00 leave it at 0.
                if (mix) crc = (crc xor 0x07) and 0xFF
                cur = (cur shl 1) and 0xFF
            }
        }
        return crc and 0xFF
    }

    // ---------- CRC-16/MODBUS ----------

    /**
     * CRC-16/MODBUS:
     *   poly 0xA001 (reflected), init 0xFFFF, refIn/refOut true, xorOut 0x0000
     */
    @JvmStatic
    fun crc16Modbus(data: ByteArray, offset: Int = 0, len: Int = data.size - offset): Int {
        var crc = 0xFFFF
        for (i in offset until offset + len) {
            // Reflected form: the low byte of the register combined with the input byte picks the
            // table entry, and the register shifts right, so bits are consumed LSB first. The
            // table holds all eight bit steps for that byte. An empty range returns 0xFFFF.
            val idx = (crc xor (data[i].toInt() and 0xFF)) and 0xFF
            crc = ((crc ushr 8) xor CRC16_MODBUS_TABLE[idx]) and 0xFFFF
        }
        return crc
    }

    /** Streaming CRC-16/MODBUS. */
    class Crc16Modbus {
        /**
         * Starts at the same initial value as crc16Modbus. Feeding the same bytes in any number of
         * chunks yields the same value as one crc16Modbus call over them.
         */
        private var crc = 0xFFFF
        fun update(b: Int) {
            // Only the low 8 bits of b are used, so a signed byte converted with toInt gives the
            // same result as its unsigned value.
            val idx = (crc xor (b and 0xFF)) and 0xFF
            crc = ((crc ushr 8) xor CRC16_MODBUS_TABLE[idx]) and 0xFFFF
        }
        fun update(buf: ByteArray, off: Int = 0, len: Int = buf.size - off): Crc16Modbus {
            for (i in off until off + len) update(buf[i].toInt())
            // Returning this lets calls chain, e.g. Crc16Modbus().update(a).update(b).value().
            return this
        }
        fun value(): Int = crc
        /**
         * Needed before reusing an instance for a new frame; otherwise the next CRC continues from
         * the previous register.
         */
        fun reset() { crc = 0xFFFF }
        /**
         * Low byte first, the same layout that appendCrc16ModbusLE writes and verifyCrc16ModbusLE
         * reads.
         */
        fun toLittleEndianBytes(): ByteArray = byteArrayOf((crc and 0xFF).toByte(), ((crc ushr 8) and 0xFF).toByte())
    }

    /**
     * by lazy builds the table once on first access, synchronized by default, and both crc16Modbus
     * and Crc16Modbus then read the same array.
     */
    private val CRC16_MODBUS_TABLE: IntArray by lazy {
        val poly = 0xA001
        IntArray(256) { i ->
            var c = i
            // Entry i is the register after eight right-shift steps starting from i, XORing in the
            // reflected polynomial whenever the bit shifted out is 1.
            repeat(8) { c = if ((c and 1) != 0) (c ushr 1) xor poly else (c ushr 1) }
            c and 0xFFFF
        }
    }

    // ---------- CRC-16/CCITT-FALSE ----------

    /**
     * CRC-16/CCITT-FALSE:
     *   poly 0x1021, init 0xFFFF, refIn/refOut false, xorOut 0x0000
     */
    @JvmStatic
    fun crc16CcittFalse(data: ByteArray, offset: Int = 0, len: Int = data.size - offset): Int {
        var crc = 0xFFFF
        for (i in offset until offset + len) {
            // Unreflected form: the high byte of the register combined with the input byte selects
            // the entry, and the register shifts left, so bits are consumed MSB first.
            val idx = ((crc ushr 8) xor (data[i].toInt() and 0xFF)) and 0xFF
            crc = ((crc shl 8) xor CRC16_CCITT_FALSE_TABLE[idx]) and 0xFFFF
        }
        return crc
    }

    private val CRC16_CCITT_FALSE_TABLE: IntArray by lazy {
        val poly = 0x1021
        IntArray(256) { i ->
            var c = (i shl 8) and 0xFFFF
            repeat(8) { c = if ((c and 0x8000) != 0) (c shl 1) xor poly else (c shl 1) }
            c and 0xFFFF
        }
    }

    // ---------- Fletcher-16 / Fletcher-32 ----------

    /**
     * Fletcher-16:
     *   s1 = (s1 + x) mod 255 ; s2 = (s2 + s1) mod 255
     * Возвращает (s2 << 8) | s1 (обычно передают как big-endian 16).
     */
    @JvmStatic
    fun fletcher16(data: ByteArray, offset: Int = 0, len: Int = data.size - offset): Int {
        var s1 = 0
        var s2 = 0
        for (i in offset until offset + len) {
            // Both sums are reduced mod 255 at every byte, so neither exceeds 254 and the result
            // fits in 16 bits.
            s1 = (s1 + (data[i].toInt() and 0xFF)) % 255
            s2 = (s2 + s1) % 255
        }
        // Trace for bytes 0x01, 0x02: s1 = 1, s2 = 1, then s1 = 3, s2 = 4, giving 0x0403.
        return (s2 shl 8) or s1
    }

    /**
     * Fletcher-32 по 16-битным словам (big-endian), суммы по модулю 65535, начальные значения 0xFFFF.
     * Для нечетной длины последний байт трактуется как старший в паре (pad 0x00).
     * Возвращает 32-битное значение (s2 << 16) | s1.
     */
    @JvmStatic
    fun fletcher32(data: ByteArray, offset: Int = 0, len: Int = data.size - offset): Long {
        var sum1 = 0xFFFF
        var sum2 = 0xFFFF
        var i = offset
        var l = len
        while (l > 0) {
            // Chunks are 360 bytes, or 180 words. Only the last chunk can have an odd length,
            // since a chunk is shorter than 360 only when it takes all remaining bytes.
            val tlen = if (l > 360) 360 else l
            var n = tlen
            while (n > 1) {
                val word = ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)
                sum1 += word
                sum2 += sum1
                i += 2
                n -= 2
            }
            // An odd trailing byte becomes the high half of a word whose low half is zero.
            if (n == 1) {
                val word = ((data[i].toInt() and 0xFF) shl 8) // старший байт, младший 0x00
                sum1 += word
                sum2 += sum1
                i += 1
            }
            // Reduce once per chunk: 180 words keep both sums far below Int overflow.
            sum1 %= 65535
            sum2 %= 65535
            l -= tlen
        }
        // Trace for 0x12, 0x34: word 0x1234 makes sum1 = 65535 + 4660 = 70195 and sum2 = 65535 +
        // 70195 = 135730. Mod 65535 both become 0x1234, giving 0x12341234. An empty range skips
        // the loop and returns 0xFFFFFFFF.
        return (((sum2.toLong() shl 16) or sum1.toLong()) and 0xFFFFFFFFL)
    }

    // ---------- CRC-32 (wrap around java.util.zip.CRC32) ----------

    /** Стандартный CRC-32 (IEEE), реализован java.util.zip.CRC32. */
    @JvmStatic
    fun crc32(data: ByteArray, offset: Int = 0, len: Int = data.size - offset): Long {
        // A fresh CRC32 is created per call, so calls share no state. CRC32.update throws if
        // offset and len fall outside the array.
        val c = CRC32()
        c.update(data, offset, len)
        return c.value
    }

    /** Streaming-обёртка CRC-32. */
    class Crc32 {
        /**
         * State lives in the wrapped CRC32 until reset, and value can be read between updates
         * without disturbing it.
         */
        private val impl = CRC32()
        /**
         * CRC32.update(int) uses only the low 8 bits of b.
         */
        fun update(b: Int) = impl.update(b)
        fun update(buf: ByteArray, off: Int = 0, len: Int = buf.size - off): Crc32 {
            impl.update(buf, off, len); return this
        }
        fun value(): Long = impl.value
        fun reset() = impl.reset()
    }

    // ---------- Helpers: endianness conversions ----------

    @JvmStatic
    fun toHex16LE(crc16: Int): String = "%02X%02X".format(crc16 and 0xFF, (crc16 ushr 8) and 0xFF)

    /**
     * Writes the high byte first, so 0x1234 becomes "1234", while toHex16LE above gives "3412".
     * Both ignore bits above 16.
     */
    @JvmStatic
    fun toHex16BE(crc16: Int): String = "%02X%02X".format((crc16 ushr 8) and 0xFF, crc16 and 0xFF)

    /**
     * The mask keeps the low 32 bits, so the output is always eight hex digits.
     */
    @JvmStatic
    fun toHex32(crc32: Long): String = "%08X".format(crc32 and 0xFFFFFFFFL)

    /**
     * 0x1234 becomes [0x34, 0x12].
     */
    @JvmStatic
    fun u16LE(v: Int): ByteArray = byteArrayOf((v and 0xFF).toByte(), ((v ushr 8) and 0xFF).toByte())

    /**
     * 0x1234 becomes [0x12, 0x34].
     */
    @JvmStatic
    fun u16BE(v: Int): ByteArray = byteArrayOf(((v ushr 8) and 0xFF).toByte(), (v and 0xFF).toByte())

    /**
     * Only the low 32 bits of v are written, lowest byte first; u32BE below writes the same bytes
     * highest first.
     */
    @JvmStatic
    fun u32LE(v: Long): ByteArray = byteArrayOf(
        (v and 0xFF).toByte(),
        ((v ushr  8) and 0xFF).toByte(),
        ((v ushr 16) and 0xFF).toByte(),
        ((v ushr 24) and 0xFF).toByte()
    )

    @JvmStatic
    fun u32BE(v: Long): ByteArray = byteArrayOf(
        ((v ushr 24) and 0xFF).toByte(),
        ((v ushr 16) and 0xFF).toByte(),
        ((v ushr  8) and 0xFF).toByte(),
        (v and 0xFF).toByte()
    )

    // ---------- Builder helpers: append checksums ----------

    @JvmStatic
    fun appendSum8(body: ByteArray): ByteArray = body + byteArrayOf(sum8(body).toByte())

    /**
     * The appended LRC makes the 8-bit sum of the whole returned frame zero.
     */
    @JvmStatic
    fun appendLrc(body: ByteArray): ByteArray = body + byteArrayOf(lrc(body).toByte())

    @JvmStatic
    fun appendSum16LE(body: ByteArray): ByteArray = body + u16LE(sum16(body))

    @JvmStatic
    fun appendSum16BE(body: ByteArray): ByteArray = body + u16BE(sum16(body))

    /**
     * Fletcher-16 is appended high byte first, so s2 precedes s1.
     */
    @JvmStatic
    fun appendFletcher16(body: ByteArray): ByteArray = body + u16BE(fletcher16(body))

    @JvmStatic
    fun appendCrc8Atm(body: ByteArray): ByteArray = body + byteArrayOf(crc8Atm(body).toByte())

    /**
     * Written high byte first, the order verifyCrc16CcittBE reads back.
     */
    @JvmStatic
    fun appendCrc16CcittBE(body: ByteArray): ByteArray = body + u16BE(crc16CcittFalse(body))

    @JvmStatic
    fun appendXor(body: ByteArray): ByteArray = body + byteArrayOf(xor(body).toByte())

    @JvmStatic
    fun appendCrc16ModbusBE(body: ByteArray): ByteArray {
        val c = crc16Modbus(body)
        val bytes = byteArrayOf((c and 0xFF).toByte(), ((c ushr 8) and 0xFF).toByte())
        // The result matches u16BE(c); verify offers no kind for a MODBUS CRC in this order.
        return body + bytes.reversedArray() // = [hi, lo]
    }

    @JvmStatic
    fun appendCrc16ModbusLE(body: ByteArray): ByteArray {
        val c = crc16Modbus(body)
        // Low byte then high byte, the layout verifyCrc16ModbusLE reads back.
        return body + byteArrayOf((c and 0xFF).toByte(), ((c ushr 8) and 0xFF).toByte())
    }

    @JvmStatic
    fun appendCrc32LE(body: ByteArray): ByteArray {
        // Written lowest byte first, matching verifyCrc32LE; appendCrc32BE below matches
        // verifyCrc32BE.
        val v = crc32(body)
        return body + byteArrayOf(
            (v and 0xFF).toByte(), ((v ushr 8) and 0xFF).toByte(),
            ((v ushr 16) and 0xFF).toByte(), ((v ushr 24) and 0xFF).toByte()
        )
    }

    @JvmStatic
    fun appendCrc32BE(body: ByteArray): ByteArray {
        val v = crc32(body)
        return body + byteArrayOf(
            ((v ushr 24) and 0xFF).toByte(), ((v ushr 16) and 0xFF).toByte(),
            ((v ushr 8) and 0xFF).toByte(), (v and 0xFF).toByte()
        )
    }

    // ---------- Verification helpers ----------
    // Validate frame: body + checksum(2 bytes LE / 2 BE / 4 ...) depending on algorithm.
    // IMPORTANT: Actual checksum scope must be defined by the protocol spec (e.g., cmd..payload).

    @JvmStatic
    fun verifyXor(frame: ByteArray): Boolean {
        // require throws IllegalArgumentException for a frame shorter than its checksum. A 1-byte
        // frame has an empty body whose XOR is 0, so it passes only if that byte is 0.
        require(frame.size >= 1) { "frame too short for XOR" }
        // copyOf with a smaller size returns a new array holding only the leading bytes, leaving
        // out the trailing checksum.
        val body = frame.copyOf(frame.size - 1)
        val expected = xor(body) and 0xFF
        val got = (frame.last().toInt() and 0xFF)
        return expected == got
    }

    @JvmStatic
    fun verifyCrc16ModbusLE(frame: ByteArray): Boolean {
        require(frame.size >= 2) { "frame too short for CRC16" }
        val body = frame.copyOf(frame.size - 2)
        val lo = (frame[frame.size - 2].toInt() and 0xFF)
        val hi = (frame[frame.size - 1].toInt() and 0xFF)
        // Rebuilds the value from the low byte then the high byte, matching appendCrc16ModbusLE
        // and Crc16Modbus.toLittleEndianBytes.
        val got = (hi shl 8) or lo
        val expected = crc16Modbus(body) and 0xFFFF
        return expected == got
    }

    @JvmStatic
    fun verifyCrc16CcittBE(frame: ByteArray): Boolean {
        require(frame.size >= 2) { "frame too short for CRC16" }
        val body = frame.copyOf(frame.size - 2)
        val hi = (frame[frame.size - 2].toInt() and 0xFF)
        val lo = (frame[frame.size - 1].toInt() and 0xFF)
        // The high byte comes first here, the reverse of the MODBUS check above.
        val got = (hi shl 8) or lo
        val expected = crc16CcittFalse(body) and 0xFFFF
        return expected == got
    }

    @JvmStatic
    fun verifyCrc32LE(frame: ByteArray): Boolean {
        require(frame.size >= 4) { "frame too short for CRC32" }
        val body = frame.copyOf(frame.size - 4)
        val b0 = (frame[frame.size - 4].toLong() and 0xFF)
        val b1 = (frame[frame.size - 3].toLong() and 0xFF)
        val b2 = (frame[frame.size - 2].toLong() and 0xFF)
        val b3 = (frame[frame.size - 1].toLong() and 0xFF)
        // Bytes are widened to Long and masked before shifting, so b3 shl 24 stays positive and
        // lands in the 0..0xFFFFFFFF range that crc32 returns.
        val got = (b0) or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
        val expected = crc32(body) and 0xFFFFFFFFL
        return expected == got
    }

    @JvmStatic
    fun verifyCrc32BE(frame: ByteArray): Boolean {
        require(frame.size >= 4) { "frame too short for CRC32" }
        val body = frame.copyOf(frame.size - 4)
        val b0 = (frame[frame.size - 4].toLong() and 0xFF)
        val b1 = (frame[frame.size - 3].toLong() and 0xFF)
        val b2 = (frame[frame.size - 2].toLong() and 0xFF)
        val b3 = (frame[frame.size - 1].toLong() and 0xFF)
        // Reads the same four bytes most significant first, matching appendCrc32BE.
        val got = (b0 shl 24) or (b1 shl 16) or (b2 shl 8) or (b3)
        val expected = crc32(body) and 0xFFFFFFFFL
        return expected == got
    }

    /** Универсальный verify по имени алгоритма. */
    @JvmStatic
    fun verify(frame: ByteArray, kind: String): Boolean = when (kind.lowercase()) {
        "xor" -> verifyXor(frame)
        "crc16_modbus_le" -> verifyCrc16ModbusLE(frame)
        "crc16_ccitt_be" -> verifyCrc16CcittBE(frame)
        "crc32_le" -> verifyCrc32LE(frame)
        "crc32_be" -> verifyCrc32BE(frame)
        else -> error("Unknown verify kind: $kind")
    }
}
