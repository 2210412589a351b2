/*
 * Passes every inbound raw frame to all registered sub-sessions. Dispatch holds the lock, so
 * onData callbacks run while it is held.
 */
package com.beltadex.hardware.sdk.subsession

class SubSessionRegistry {
    private val list = mutableListOf<SubSession>()
    @Synchronized
    fun register(sub: SubSession) {
        list += sub
    }

    @Synchronized
    fun unregister(sub: SubSession) {
        list -= sub
    }

    @Synchronized
    fun clear() {
        list.clear()
    }

    @Synchronized
    fun dispatch(raw: ByteArray) {
        list.forEach { it.feed(raw) }
    }
}
