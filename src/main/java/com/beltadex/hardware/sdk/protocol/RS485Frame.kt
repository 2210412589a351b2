/*
 * Declares a six-byte request layout through annotations: slave address at offset 0, function code
 * at 1, and two-byte start address and size-or-value fields at 2 and 4. The frame defaults to big
 * endian with a CRC16 checksum, but both two-byte fields override this to little endian.
 */
package com.beltadex.hardware.sdk.protocol

import com.beltadex.hardware.sdk.protocol.annotations.CheckSumType
import com.beltadex.hardware.sdk.protocol.annotations.Endian
import com.beltadex.hardware.sdk.protocol.annotations.Field
import com.beltadex.hardware.sdk.protocol.annotations.Frame

@Frame(endian = Endian.BIG_ENDIAN, checkSum = CheckSumType.CRC16)
class RS485Frame {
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
     * 起始寄存器的地址
     */
    @Field(position = 2, length = 2, endian = Endian.LITTLE_ENDIAN)
    var registerStartAddress: ByteArray = byteArrayOf()

    /**
     * 寄存器的大小或写入模式时写入的数据
     */
    @Field(position = 4, length = 2, endian = Endian.LITTLE_ENDIAN)
    var registerSizeOrValue: ByteArray = byteArrayOf()

}
