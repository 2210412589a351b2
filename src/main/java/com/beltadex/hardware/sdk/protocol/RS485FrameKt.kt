/*
 * Factory helpers that fill an RS485Frame for a read (function 0x03) or a single-register write
 * (function 0x06). Array arguments are stored as given, with no check on their length.
 */
@file:JvmName("RS485FrameKt")

package com.beltadex.hardware.sdk.protocol

fun createReadRS485Frame(slaveAddress: Byte, registerStartAddress: ByteArray, registerSize: Byte): RS485Frame {
  val frame = RS485Frame()
    frame.slaveAddress = slaveAddress
    frame.command = 0x03.toByte()
    frame.registerStartAddress = registerStartAddress
    // The register count fills only the second byte, and the first byte is always zero.
    frame.registerSizeOrValue = byteArrayOf(0, registerSize)
    return frame
}

fun createWriteRS485Frame(slaveAddress: Byte, registerStartAddress: ByteArray, registerSizeOrValue: ByteArray): RS485Frame {
  val frame = RS485Frame()
    frame.slaveAddress = slaveAddress
    frame.command = 0x06.toByte()
    frame.registerStartAddress = registerStartAddress
    frame.registerSizeOrValue = registerSizeOrValue
    return frame
}
