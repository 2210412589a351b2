/*
 * Builds outgoing CanFrame objects: a read frame gets command 64 and a zeroed 4-byte payload,
 * while a write frame takes its command from the byte width, with 1, 2 or 4 mapping to 47, 43 or
 * 35.
 */
@file:JvmName("CanFrameKt")

package com.beltadex.hardware.sdk.protocol

import androidx.annotation.IntRange

import java.security.InvalidParameterException

fun createReadCanFrame(
    objectRef: ByteArray,
    objectSubRef: Byte
): CanFrame {
    val frame = CanFrame()
    frame.command = 64.toByte()
    frame.objectRef = objectRef
    frame.objectSubRef = objectSubRef
    frame.payload = ByteArray(4)
    return frame
}

fun createWriteCanFrame(
    @IntRange(
        from = 1,
        to = 4
    ) writeByteSize: Int,
    objectRef: ByteArray,
    objectSubRef: Byte,
    payload: ByteArray
): CanFrame {
    val frame = CanFrame()
    val cmd = when (writeByteSize) {
        1 -> 47.toByte()
        2 -> 43.toByte()
        4 -> 35.toByte()
        else -> throw InvalidParameterException("writeByteSize must in (1,2,4) ")
    }
    frame.command = cmd
    frame.objectRef = objectRef
    frame.objectSubRef = objectSubRef
    // Stored as given; its length is not checked against writeByteSize.
    frame.payload = payload
    return frame
}
