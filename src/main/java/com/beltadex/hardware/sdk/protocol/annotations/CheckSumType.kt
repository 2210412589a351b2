/*
 * Names the checksum trailer that follows a frame's payload, or none.
 */
package com.beltadex.hardware.sdk.protocol.annotations

/**
 *
 * 校验方式
 */
enum class CheckSumType {
    NONE, XOR, CRC16, CRC32
}
