/*
 * Holds an outgoing CAN frame built by createReadCanFrame or createWriteCanFrame; its annotations
 * give it a little-endian layout and no checksum.
 */
package com.beltadex.hardware.sdk.protocol

import com.beltadex.hardware.sdk.protocol.annotations.CheckSumType
import com.beltadex.hardware.sdk.protocol.annotations.Endian
import com.beltadex.hardware.sdk.protocol.annotations.Field
import com.beltadex.hardware.sdk.protocol.annotations.Frame

/**
 * Can bus Send frame
 */
@Frame(endian = Endian.LITTLE_ENDIAN, checkSum = CheckSumType.NONE)
class CanFrame {

    @Field(0, 1)
    var command: Byte? = null

    /**
     * Overrides the frame default, so objectRef bytes use big-endian order.
     */
    @Field(1, 2, endian = Endian.BIG_ENDIAN)
    var objectRef: ByteArray? = null

    @Field(3, 1)
    var objectSubRef: Byte? = null

    @Field(4, 4)
    var payload: ByteArray? = null
}
