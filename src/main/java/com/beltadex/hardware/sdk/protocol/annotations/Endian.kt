package com.beltadex.hardware.sdk.protocol.annotations

/**
 * 字节序，PARENT 表示继承父类的值
 */
enum class Endian { PARENT, BIG_ENDIAN, LITTLE_ENDIAN }
