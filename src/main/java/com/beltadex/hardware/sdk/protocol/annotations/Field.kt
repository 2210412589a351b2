/*
 * Marks a field of a frame class with its byte offset, width and byte order within the payload,
 * kept at runtime so reflection can read it.
 */
package com.beltadex.hardware.sdk.protocol.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(
    /** 该字段从 payload (data域)的第几个字节开始，从0开始*/
    val position: Int,
    /** 该字段包含的字节数，-1 表示解析时一直取到帧尾(校验位之前)*/
    val length: Int,
    val endian: Endian = Endian.PARENT
)
