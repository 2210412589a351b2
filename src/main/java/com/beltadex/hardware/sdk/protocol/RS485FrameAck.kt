/*
 * Declares a reply layout of slave address, function code, payload size byte and a payload of
 * length -1 starting at offset 3. getRegister cuts the payload to exactly size two-byte words. It
 * picks the byte order from the annotations at runtime, so changing the payload field's @Field
 * endian or the class's @Frame endian changes which bytes it returns.
 */
package com.beltadex.hardware.sdk.protocol

import com.beltadex.hardware.sdk.protocol.annotations.CheckSumType
import com.beltadex.hardware.sdk.protocol.annotations.Endian
import com.beltadex.hardware.sdk.protocol.annotations.Field
import com.beltadex.hardware.sdk.protocol.annotations.Frame

@Frame(endian = Endian.BIG_ENDIAN, checkSum = CheckSumType.CRC16)
class RS485FrameAck {

    /**
     * 从机地址
     */
    @Field(position = 0, length = 1)
    var slaveAddress: Byte? = null

    /**
     * 功能码
     */
    @Field(position = 1, length = 1)
    var command: Byte? = null

    /**
     * 数据的长度
     */
    @Field(position = 2, length = 1)
    var payloadSize: Byte? = null

    /**
     * 实际的数据
     */
    @Field(position = 3, length = -1)
    var payload: ByteArray = byteArrayOf()

    fun getRegister(size: Int): ByteArray {
        require(size > 0) { "size must be > 0" }
        // 先把原始载荷拿出来
        val payloadBytes: ByteArray = this.payload
        // The payload field's own endian wins. It falls back to the class's @Frame endian when the
        // field has no annotation or says PARENT. With no @Frame annotation, the default is big
        // endian.
        val frameEndian = this::class.java.getAnnotation(Frame::class.java)?.endian ?: Endian.BIG_ENDIAN
        // 取注解：优先用字段上的，若字段没写或写了 PARENT，就用父类（数据帧）的
        val payloadField = this::class.java.getDeclaredField("payload").apply { isAccessible = true }
        val fieldAnn     = payloadField.getAnnotation(Field::class.java)
        val effectiveEndian: Endian =
            when {
                fieldAnn == null          -> frameEndian
                fieldAnn.endian == Endian.PARENT -> frameEndian
                else                      -> fieldAnn.endian
            }

        // Both branches return size * 2 bytes and pad with zeros when the payload is short. For a
        // payload A B C and size 2, little endian gives A B C 0 and big endian gives 0 A B C. For
        // a six-byte payload, little endian keeps the first four bytes and big endian keeps the
        // last four.
        val expectedLen = size * 2
        return when (effectiveEndian) {
            // 小端：从头截取 size 个字，不足部分在后面补零
            Endian.LITTLE_ENDIAN -> {
                ByteArray(expectedLen).apply {
                    val n = minOf(expectedLen, payloadBytes.size)
                    System.arraycopy(payloadBytes, 0, this, 0, n)
                }
            }
            // 大端：取末尾 size 个字
            Endian.BIG_ENDIAN -> {
                ByteArray(expectedLen).apply {
                    val n = minOf(expectedLen, payloadBytes.size)
                    val start = payloadBytes.size - n
                    // 右对齐拷贝，不足部分在前面补零
                    System.arraycopy(payloadBytes, start, this, this.size - n, n)
                }
            }

            // 理论不会走到这里
            Endian.PARENT -> error("Unexpected: effectiveEndian should not be PARENT after resolution")
        }
    }

}
