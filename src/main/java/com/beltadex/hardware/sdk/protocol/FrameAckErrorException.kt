package com.beltadex.hardware.sdk.protocol

/**
 * command error exception
 */
class FrameAckErrorException(msg: String) : Exception(msg)
