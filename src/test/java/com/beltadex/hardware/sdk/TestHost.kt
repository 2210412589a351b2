/*
 * Helpers shared by the SDK tests: onHost runs a suspend call of the SDK on Dispatchers.IO while
 * the test thread turns the main looper through Host.waitUntil, and Recorder writes each manager
 * callback as a line of text that tests then wait for.
 */
package com.beltadex.hardware.sdk

import com.beltadex.hardware.sdk.features.entity.KeyBean
import com.beltadex.hardware.sdk.features.entity.LockBean
import com.beltadex.hardware.sdk.features.iscs_lock.ISCSLockManager
import com.beltadex.hardware.service.Host
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue

/** Runs a suspend call of the SDK off the test thread, which runs the main looper meanwhile. */
fun <T> onHost(block: suspend () -> T): T {
    // Dispatchers.IO keeps the call off the test thread, which must stay free to run the main
    // looper inside waitUntil.
    val call = CoroutineScope(Dispatchers.IO).async { block() }
    assertTrue("call did not end", Host.waitUntil { call.isCompleted })
    // The call has already completed, so runBlocking only hands back its result or rethrows its
    // exception.
    return runBlocking { call.await() }
}

/** Writes down, as text, what the managers report. */
class Recorder : ISCSLockManager.InitListener, ISCSLockManager.DeviceChangeListener {
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())

    override fun onStatus(event: HwEventCode?) { log += "status $event" }
    override fun onComplete() { log += "complete" }
    override fun onError(msg: String) { log += "error $msg" }
    /**
     * Key lines read "key dock/key exists charge rfid"; waitFor has to match such a line exactly.
     */
    override fun onKeyChange(keyBean: KeyBean) = keyBean.run { log += "key $dockId/$keyId $keyExists $keyCharge $keyRFID" }
    override fun onLockChange(lockBean: LockBean) = lockBean.run { log += "lock $dockId/$lockId $lockExists $lockRFID" }

    fun waitFor(entry: String, timeoutMs: Long = 20_000) =
        assertTrue("'$entry' not in ${log.toList()}", Host.waitUntil(timeoutMs) { entry in log })
}
