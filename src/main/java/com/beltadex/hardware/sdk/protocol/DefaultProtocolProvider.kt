/*
 * Returns the protocol for an id: RAW and MODBUS_RTU reuse the registered instance or register
 * their singleton on first use, while TEMPLATE parses a new instance from JSON and registers it on
 * every call.
 */
package com.beltadex.hardware.sdk.protocol

/**
 * 按协议 ID 获取或创建协议实例，并注册到 Registry。
 */
object DefaultProtocolProvider {

    /**
     * 根据 id 确保协议已注册，并返回协议实例
     */
    fun getOrCreate(id: ProtocolId, templateJson: String? = null): Protocol {
        return when (id) {
            ProtocolId.RAW -> ProtocolRegistry.get(id) ?: RawProtocol.also { ProtocolRegistry.register(it) }
            ProtocolId.MODBUS_RTU -> ProtocolRegistry.get(id) ?: ModbusRtuProtocol.also { ProtocolRegistry.register(it) }

            ProtocolId.TEMPLATE -> {
                // Null or blank JSON fails before any parsing.
                if (templateJson.isNullOrBlank()) {
                    throw IllegalArgumentException("TEMPLATE requires codecSpecJson")
                }
                val p = TemplatedFrameProtocol.fromJson(templateJson)
                ProtocolRegistry.register(p)
                p
            }
        }
    }
}
