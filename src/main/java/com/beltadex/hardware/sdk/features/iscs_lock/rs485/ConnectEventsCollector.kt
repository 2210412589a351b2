/*
 * Relays each client event to the manager's init listener.
 */
package com.beltadex.hardware.sdk.features.iscs_lock.rs485

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class ConnectEventsCollector(
    private val manager: RS485LockManager,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // collectLatest cancels an unfinished handler when a newer event arrives.
        manager.client.events.collectLatest(InitStatusCollector(manager)::invoke)
    }
}
