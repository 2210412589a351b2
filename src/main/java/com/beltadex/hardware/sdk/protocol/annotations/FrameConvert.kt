/*
 * Converts between annotated frame objects and byte frames by reflection over declared fields that
 * carry @Field, ordered by position. Serializing turns each value into exactly its declared width
 * with toBytes, places it at its offset in a zero-filled payload, then appends the trailer chosen
 * by @Frame. Parsing creates T, rejects the bytes if the total length or the trailer is wrong,
 * then slices each field back out. Without @Frame both directions fall back to little-endian with
 * no trailer.
 */
package com.beltadex.hardware.sdk.protocol.annotations

import com.beltadex.hardware.sdk.protocol.FrameAckCheckSumException
import com.beltadex.hardware.sdk.protocol.FrameAckErrorException
import com.beltadex.hardware.sdk.util.Checksums
import java.nio.ByteBuffer
import java.nio.ByteOrder

/*
 * 底层是通过反射的方式进行解析
 *
 * do not minify，因为SDK中存在反射机制,请谨慎
 *
 * @Frame 帧的注解
 * @Field 帧的字段的注解
 */

/* 与扩展函数相同，以参数形式传入帧 */
@JvmName("getFrameDataOf")
fun getFrameData(frame: Any): ByteArray = frame.getFrameData()

fun Any.getFrameData(): ByteArray {
    val clazz = this::class.java
    val frameAnno = clazz.getAnnotation(Frame::class.java)
    val globalEndian = frameAnno?.endian ?: Endian.LITTLE_ENDIAN
    val checkSumType = frameAnno?.checkSum ?: CheckSumType.NONE

    /* 1. 把字段按 position 排序 */
    val fields = clazz.declaredFields
        .mapNotNull { f ->
            f.isAccessible = true
            f.getAnnotation(Field::class.java)?.let { f to it }
        }
        .sortedBy { it.second.position }

    /* 2. 计算 payload 总长度 */
    val totalLen = fields.maxOfOrNull { (_, fa) -> fa.position + fa.length } ?: 0
    val payload = ByteArray(totalLen)

    /* 3. 逐字段写入 */
    for ((field, fa) in fields) {
        val value = field.get(this)
        val actualEndian =
            if (fa.endian != Endian.PARENT) fa.endian else globalEndian
        val raw = toBytes(value, fa.length, actualEndian)
        // Fields are written in position order, so where two overlap, the one with the larger
        // position overwrites the shared bytes.
        System.arraycopy(raw, 0, payload, fa.position, minOf(raw.size, fa.length))
    }
    return when (checkSumType) {
        CheckSumType.NONE -> payload
        CheckSumType.XOR -> Checksums.appendXor(payload)
        // The CRC16 and CRC32 trailer byte order follows the frame-level order, not any field's
        // own order.
        CheckSumType.CRC16 -> if (globalEndian == Endian.BIG_ENDIAN) Checksums.appendCrc16ModbusBE(
            payload
        )
        else Checksums.appendCrc16ModbusLE(payload)

        CheckSumType.CRC32 -> if (globalEndian == Endian.BIG_ENDIAN) Checksums.appendCrc32BE(payload) else Checksums.appendCrc32LE(
            payload
        )
    }
}

/* 把应答帧字节解析为带 @Frame 注解的实体，先校验长度和校验位 */
inline fun <reified T> ByteArray.getFrameAckData(): T {
    val clazz = T::class.java
    // Class.newInstance needs an accessible no-argument constructor and throws otherwise, before
    // any byte is inspected.
    val entity = clazz.newInstance()

    val frameAnno = clazz.getAnnotation(Frame::class.java)
    val globalEndian = frameAnno?.endian ?: Endian.LITTLE_ENDIAN
    val checkSumType = frameAnno?.checkSum ?: CheckSumType.NONE

    val fields = clazz.declaredFields
        .mapNotNull { f ->
            f.isAccessible = true
            f.getAnnotation(Field::class.java)?.let { f to it }
        }
        .sortedBy { it.second.position }

    // The checksum trailer follows the fields.
    val checkSumLen = when (checkSumType) {
        CheckSumType.XOR -> 1
        CheckSumType.CRC16 -> 2
        CheckSumType.CRC32 -> 4
        else -> 0
    }
    // A -1 field stretches to the trailer, so with it the end always equals size.
    val expectedLen = (fields.maxOfOrNull { (_, fa) ->
        fa.position + if (fa.length == -1) size - checkSumLen - fa.position else fa.length
    } ?: 0) + checkSumLen

    // Length is checked before the checksum, so input of the wrong size never reaches the slicing
    // below.
    if (size != expectedLen) throw FrameAckErrorException("Rsp Size:$size ,Entity Size:${expectedLen} Frame size not correct")

    val isChecksumOk = when (checkSumType) {
        CheckSumType.XOR -> Checksums.verifyXor(this)
        CheckSumType.CRC16 -> Checksums.verifyCrc16ModbusLE(this)
        CheckSumType.CRC32 -> if (globalEndian == Endian.BIG_ENDIAN) Checksums.verifyCrc32BE(this) else Checksums.verifyCrc32LE(
            this
        )

        else -> true
    }
    if (!isChecksumOk) throw FrameAckCheckSumException("Frame check sum not correct")

    for ((field, fa) in fields) {
        val raw = when{
            fa.length != -1 -> copyOfRange(fa.position, fa.position + fa.length)
            else -> {
                copyOfRange(fa.position, size - checkSumLen)
            }
        }
        val actualEndian = if (fa.endian != Endian.PARENT) fa.endian else globalEndian
        // toBytes also reverses byte arrays for big-endian fields, so an array written and read
        // back under the same annotation comes out unchanged.
        if (actualEndian == Endian.BIG_ENDIAN) raw.reverse()
        field.set(
            entity, when (fa.length) {
                // A one-byte field is set as a Byte and every other width as a ByteArray, so the
                // property's type must match or set throws.
                1 -> raw[0]
                else -> raw
            }
        )
    }
    return entity
}

/**
 * 把不同类型变成 byte[]
 */
private fun toBytes(value: Any?, len: Int, endian: Endian): ByteArray {
    // A null value becomes len zero bytes.
    if (value == null) return ByteArray(len)
    val order =
        if (endian == Endian.BIG_ENDIAN) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN
    // Numbers follow the chosen byte order; strings and other values become UTF-8 text whose byte
    // order is never changed.
    val data: ByteArray = when (value) {
        is Byte -> byteArrayOf(value)
        is Short -> ByteBuffer.allocate(2).order(order).putShort(value).array()
        is Int -> ByteBuffer.allocate(4).order(order).putInt(value).array()
        is Long -> ByteBuffer.allocate(8).order(order).putLong(value).array()
        is ByteArray -> {
            if (order == ByteOrder.BIG_ENDIAN) value.reversedArray() else value.copyOf()
        }

        is String -> value.toByteArray(Charsets.UTF_8)
        else -> value.toString().toByteArray(Charsets.UTF_8)
    }
    // Example: Int 0x01020304 squeezed into two bytes keeps 04 03 when little-endian (the low
    // half) but 01 02 when big-endian (the high half); shorter data is padded with trailing zeros.
    return when {
        data.size == len -> data
        data.size > len -> data.take(len).toByteArray()
        else -> data + ByteArray(len - data.size)
    }
}
