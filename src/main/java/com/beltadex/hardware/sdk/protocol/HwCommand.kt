package com.beltadex.hardware.sdk.protocol

// 业务命令
data class HwCommand(val verb: String, val args: Map<String, Any?> = emptyMap())
