/*
 * Sends raw command bytes through the given sub-session, suspending until its write returns.
 */
package com.beltadex.hardware.sdk.features.iscs_lock.rs485

import com.beltadex.hardware.sdk.subsession.SubSession

class SubWriter(
    private val sub: SubSession,
) {
    //发送指令
    suspend operator fun invoke(bytes: ByteArray) {
        sub.write(bytes)
    }
}
