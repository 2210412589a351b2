/*
 * The SDK's example (README: `mvn -B -q test-compile exec:exec`). It does the host's part first:
 * the hardware service app is found for the SDK's bind, here the stand-in of stubs/ with a key
 * dock and a padlock dock on each bus. Then it uses only the SDK's public calls, on RS485 and then
 * on CAN. Robolectric hosts it as Android, so it runs as a JUnit class.
 */
package com.beltadex.hardware.example

import android.app.Application
import com.beltadex.hardware.sdk.HwEventCode
import com.beltadex.hardware.sdk.features.ConnectType
import com.beltadex.hardware.sdk.features.entity.KeyBean
import com.beltadex.hardware.sdk.features.entity.LockBean
import com.beltadex.hardware.sdk.features.iscs_lock.ISCSLockManager
import com.beltadex.hardware.sdk.features.util.controlCharge
import com.beltadex.hardware.sdk.features.util.controlLock
import com.beltadex.hardware.service.Host
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val service = Host.installHardwareService(app)
        // RS485: a key dock at address 1 (key 0 in), a padlock dock at 2 (locks 0 and 2 in).
        val rs485Keys = service.rs485.addSlave(1).apply { set(0x00, 0); set(0x10, 0x0001); set(0x20, 0x4D3C, 0x2B1A, 0, 0) }
        val rs485Locks = service.rs485.addSlave(2).apply {
            set(0x00, 1); set(0x10, 0x0005); set(0x20, 0x2211, 0x4433, 0, 0); set(0x28, 0x8877, 0x6655, 0, 0)
        }
        drive(app, ConnectType.RS485, takeKeyOut = { rs485Keys.set(0x10, 0x0100) }) {
            "key dock ${show(rs485Keys.written)}; lock dock ${show(rs485Locks.written)}"
        }
        // CAN: a key dock on node 1, a padlock dock on node 2, the same keys and locks.
        val canKeys = service.can.addNode(1).apply {
            set(0x6000, 0, 0, 2); set(0x6010, 0, 0x0001, 2); set(0x6020, 0, 0x1A2B3C4D, 4); set(0x6024, 0, 0x0102, 4)
        }
        val canLocks = service.can.addNode(2).apply {
            set(0x6000, 0, 1, 2); set(0x6010, 0, 0x05, 1); set(0x6020, 0, 0x11223344, 4); set(0x6020, 2, 0x55667788, 4)
        }
        drive(app, ConnectType.CAN, takeKeyOut = { canKeys.set(0x6010, 0, 0x0100, 2) }) {
            "key dock ${show(canKeys.written)}; lock dock ${show(canLocks.written)}"
        }
    }

    /** Each write as register (or object index and sub-index) = value, in hex. */
    private fun show(written: List<Pair<*, Int>>) = written.joinToString { (at, value) ->
        val where = if (at is Pair<*, *>) "%04X.%d".format(at.first, at.second) else "%04X".format(at)
        "%s=%04X".format(where, value)
    }

    private fun drive(app: Application, type: ConnectType, takeKeyOut: () -> Unit, stored: () -> String) {
        println("== $type")
        var ended = false
        val listener = object : ISCSLockManager.InitListener, ISCSLockManager.DeviceChangeListener {
            override fun onStatus(event: HwEventCode?) = println("service event: $event")
            override fun onComplete() { ended = true }
            override fun onError(msg: String) { println("error: $msg"); ended = true }
            override fun onKeyChange(keyBean: KeyBean) = println("key change: $keyBean")
            override fun onLockChange(lockBean: LockBean) = println("lock change: $lockBean")
        }
        val manager = ISCSLockManager.initManager(app, type).setOnDeviceChangeListener(listener).init(listener)
        Host.waitUntil(30_000) { ended }
        println("key docks: ${manager.keyDockList.map { it.dockId }}, lock docks: ${manager.lockDockList.map { it.dockId }}")
        // Polling reports what is in the docks; then key 0 is taken out and key 1 put in.
        Host.waitUntil(1_500) { false }
        takeKeyOut()
        Host.waitUntil(1_500) { false }

        val keyDock = manager.keyDockList.first()
        val lockDock = manager.lockDockList.first()
        keyDock.keyList[0].controlLock(true)
        lockDock.controlLock(false, listOf(0, 2))
        keyDock.controlCharge(true)
        // On RS485 the controls queue behind the polls, a frame at a time.
        Host.waitUntil(500) { false }
        println("stored by the controls: ${stored()}")
        manager.release()
    }
}
