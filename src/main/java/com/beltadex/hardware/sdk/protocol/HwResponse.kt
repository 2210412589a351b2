package com.beltadex.hardware.sdk.protocol

// 统一响应
data class HwResponse(val ok: Boolean, val parsed: Any? = null, val error: String? = null)
