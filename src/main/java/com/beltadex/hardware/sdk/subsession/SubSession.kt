/*
 * Sends a peer's bytes over a shared parent channel, wrapping or recording them according to the
 * RouteSpec, and filters the raw inbound frames passed to feed into onData. RS485 replies reach
 * onData only after a write has recorded a register address.
 */
package com.beltadex.hardware.sdk.subsession

import com.beltadex.hardware.IHardwareChannel
import com.beltadex.hardware.sdk.util.CanWire

class SubSession(
    private val parent: IHardwareChannel,
    private val spec: RouteSpec,
    private val onData: (registerAddress: ByteArray?, data: ByteArray) -> Unit
) {
    private var registerAddress: ByteArray? = null
    fun write(bytes: ByteArray): Boolean? {
        val payload = when (spec) {
            is RouteSpec.Can -> CanWire.pack(spec.id, bytes)
            is RouteSpec.RS485 -> {
                // Keeps bytes 2..3 as the register address reported with later replies, so the
                // bytes must be at least four long.
                registerAddress = bytes.copyOfRange(2, 4);
                bytes
            }

            is RouteSpec.Ble -> bytes
        }
        return parent.write(payload, 0, payload.size)
    }

    /**
     * Unlike write, this leaves the stored RS485 register address unchanged.
     */
    fun request(bytes: ByteArray, timeoutMs: Int): ByteArray? = when (spec) {
        is RouteSpec.Can -> parent.request(CanWire.pack(spec.id, bytes), timeoutMs)
        is RouteSpec.RS485 -> parent.request(bytes, timeoutMs)
        is RouteSpec.Ble -> parent.request(bytes, timeoutMs)
    }

    fun feed(raw: ByteArray) {
        when (spec) {
            is RouteSpec.Can -> CanWire.tryUnpack(raw)?.let {
                // 将本机ID从0x600基址映射到0x580基址后按掩码匹配
                if ((it.id xor (spec.id - 0x600 + 0x580)) and spec.mask == 0) onData(null,it.data)
            }

            is RouteSpec.RS485 -> if (raw[0] == spec.slaveId.toByte() && registerAddress != null) onData(
                registerAddress,
                raw
            )

            is RouteSpec.Ble -> onData(null, raw)
        }
    }
}
