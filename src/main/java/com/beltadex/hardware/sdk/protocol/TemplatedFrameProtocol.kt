/*
 * fromJson ignores its json argument and always returns RawProtocol.
 */
package com.beltadex.hardware.sdk.protocol

object TemplatedFrameProtocol {
    /** 极简：把帧结构当原始字节处理 */
    fun fromJson(json: String): Protocol = RawProtocol
}
