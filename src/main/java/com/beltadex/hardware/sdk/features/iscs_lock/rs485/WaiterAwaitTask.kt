/*
 * Suspends until the shared deferred is completed, then reports success.
 */
package com.beltadex.hardware.sdk.features.iscs_lock.rs485

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

class WaiterAwaitTask(
    private val waiter: CompletableDeferred<Unit>,
) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        // Rethrows if the deferred completes exceptionally.
        waiter.await()
        return true
    }
}
