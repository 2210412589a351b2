package com.beltadex.hardware.sdk.protocol

/**
 * 校验和异常
 */
class FrameAckCheckSumException(msg: String) : Exception(msg)
