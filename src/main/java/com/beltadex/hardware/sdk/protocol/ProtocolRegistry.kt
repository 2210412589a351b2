/*
 * Thread-safe lookup of protocols by id, where registering an id again replaces the earlier
 * protocol.
 */
package com.beltadex.hardware.sdk.protocol

object ProtocolRegistry {
    private val map = mutableMapOf<ProtocolId, Protocol>()

    @Synchronized
    fun register(p: Protocol) {
        map[p.id] = p
    }

    @Synchronized
    fun get(id: ProtocolId) = map[id]

    @Synchronized
    fun list() = map.keys.toList()
}
