/*
 * Marks a frame class with its default byte order and checksum trailer, read at runtime by
 * reflection during conversion.
 */
package com.beltadex.hardware.sdk.protocol.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Frame(
    val endian: Endian = Endian.LITTLE_ENDIAN, val checkSum: CheckSumType = CheckSumType.NONE
)
