/*
 * Models a CAN acknowledgement with the same layout as CanFrame but a size code in the first byte,
 * and turns its nullable fields into sizes, hex strings and fixed-width register bytes;
 * getRegister reads the endianness annotations by reflection to decide how payload bytes are
 * padded or cut.
 */
package com.beltadex.hardware.sdk.protocol

import com.beltadex.hardware.sdk.protocol.annotations.CheckSumType
import com.beltadex.hardware.sdk.protocol.annotations.Endian
import com.beltadex.hardware.sdk.protocol.annotations.Field
import com.beltadex.hardware.sdk.protocol.annotations.Frame
import com.beltadex.hardware.sdk.util.toHex

import java.security.InvalidParameterException

/**
 * can frame ack
 */
@Frame(endian = Endian.LITTLE_ENDIAN, checkSum = CheckSumType.NONE)
class CanFrameAck {

    @Field(0, 1)
    var writeByteSize: Byte? = null

    @Field(1, 2, endian = Endian.BIG_ENDIAN)
    var objectRef: ByteArray? = null

    @Field(3, 1)
    var objectSubRef: Byte? = null

    @Field(4, 4)
    var payload: ByteArray? = null

    /**
     * Returns exactly size bytes of payload, treating a null payload as empty; the effective byte
     * order decides which end is kept and which end is zero-filled.
     */
    fun getRegister(size: Int): ByteArray {
        require(size > 0) { "size must be > 0" }

        val data = payload ?: ByteArray(0)

        // 1. 类级注解（默认大端）
        val frameEndian = javaClass.getAnnotation(Frame::class.java)?.endian
            ?: Endian.BIG_ENDIAN

        // 2. 字段注解
        val field = javaClass.getDeclaredField("payload").apply { isAccessible = true }
        // Found by name through reflection, so renaming payload makes getDeclaredField throw; an
        // absent or PARENT field endian falls back to the frame's.
        val fieldEndian = field.getAnnotation(Field::class.java)?.endian

        // 3. 生效端序
        val effectiveEndian: Endian = when {
            fieldEndian == null -> frameEndian
            fieldEndian == Endian.PARENT -> frameEndian
            else -> fieldEndian
        }

        return when (effectiveEndian) {
            // Keeps the first n bytes: with payload 11 22 33 44, size 2 gives 11 22 and size 6
            // gives 11 22 33 44 00 00.
            Endian.LITTLE_ENDIAN -> {
                // 高位补零（尾部补）
                val r = ByteArray(size)
                val n = minOf(size, data.size)
                System.arraycopy(data, 0, r, 0, n)
                r
            }

            Endian.BIG_ENDIAN -> {
                // 高位补零（头部补），同时截断高位
                val r = ByteArray(size)
                val n = minOf(size, data.size)
                // Keeps the last n bytes: with payload 11 22 33 44, size 2 gives 33 44 and size 6
                // gives 00 00 11 22 33 44.
                val srcStart = data.size - n   // 丢掉高位
                System.arraycopy(data, srcStart, r, size - n, n)
                r
            }

            else -> error("Unexpected: effectiveEndian should not be PARENT after resolution")
        }
    }

    /**
     * Throws InvalidParameterException when any field is null or the size code is unrecognized,
     * because each helper it calls does.
     */
    override fun toString(): String {
        return "CanFrameAck(writeByteSize=${getWriteOrReadByteSize()}, objectRef=${convertObjectRef()}, objectSubRef=${convertObjectSubRef()}, payload=${convertPayloadData()})"
    }


    /**
     * Maps the ASCII size codes O, K and C to 1, 2 and 4 bytes; null or any other code throws.
     */
    fun getWriteOrReadByteSize(): Int {
        return when (writeByteSize) {
            'O'.code.toByte() -> 1
            'K'.code.toByte() -> 2
            'C'.code.toByte() -> 4
            else -> {
                throw InvalidParameterException("writeByteSize is not correct")
            }
        }
    }

    fun convertObjectRef(): String {
        return objectRef?.toHex() ?: throw InvalidParameterException("objectRef is not correct")
    }

    @OptIn(ExperimentalStdlibApi::class)
    fun convertObjectSubRef(): String {
        return objectSubRef?.toHexString()
            ?: throw InvalidParameterException("objectSubRef is not correct")
    }

    fun convertPayloadData(): String {
        return payload?.toHex() ?: throw InvalidParameterException("payload is not correct")
    }

}
