package com.beltadex.hardware

import android.os.Parcelable
import com.beltadex.hardware.sdk.protocol.ProtocolId
import kotlinx.parcelize.Parcelize

/**
 * 硬件连接配置：传输地址、编解码协议、读写超时及附加参数，可经 Parcel 传递。
 */
@Parcelize
data class HwConfig(
    val transportUri: String,
    val codec: ProtocolId = ProtocolId.RAW,
    val codecSpecJson: String? = null,
    val readTimeoutMs: Int = 1_000,
    val writeTimeoutMs: Int = 1_000,
    val extras: Map<String, String> = emptyMap(),
) : Parcelable
