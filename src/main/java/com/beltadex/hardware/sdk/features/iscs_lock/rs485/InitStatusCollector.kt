/*
 * Reports the event code from a client status triple to the listener.
 */
package com.beltadex.hardware.sdk.features.iscs_lock.rs485

import com.beltadex.hardware.sdk.HwEventCode

/**
 * 触发 onStatus，回调事件中的状态码。
 */
class InitStatusCollector(
    private val manager: RS485LockManager,
) {
    suspend operator fun invoke(status: Triple<Int, HwEventCode, String?>) {
        // Nothing is reported when no listener is set.
        manager.initListener?.onStatus(status.second)
    }
}
