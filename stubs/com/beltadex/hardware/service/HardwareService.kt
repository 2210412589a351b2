/*
 * Stand-in for the hardware service app (package com.beltadex.hardware) that owns a cabinet's
 * serial and CAN ports. That app is another program and is not rebuilt here: this plain Service
 * implements the SDK's AIDL interfaces over the simulated buses of SimulatedBuses.kt, for the
 * tests and the example only.
 */
package com.beltadex.hardware.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.beltadex.hardware.HwConfig
import com.beltadex.hardware.IHardwareCallback
import com.beltadex.hardware.IHardwareChannel
import com.beltadex.hardware.IHardwareService
import com.beltadex.hardware.sdk.HwEventCode
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class HardwareService : Service() {
    /** The bus behind `serial://` URIs and the one behind `can://` URIs. */
    val rs485 = Rs485Bus()
    val can = CanBus()

    private val channels = CopyOnWriteArrayList<Channel>()
    private val sessionIds = AtomicInteger(1)

    private val binder = object : IHardwareService.Stub() {
        override fun open(cfg: HwConfig, cb: IHardwareCallback): IHardwareChannel? {
            val scheme = cfg.transportUri.substringBefore("://")
            val bus = when (scheme) {
                "serial" -> rs485
                "can" -> can
                else -> return null
            }
            return Channel(sessionIds.getAndIncrement(), bus, cb).also {
                channels += it
                it.comeUp(scheme, cfg)
            }
        }

        override fun closeAll() = channels.forEach { it.close() }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    private inner class Channel(
        private val sessionId: Int,
        private val bus: Bus,
        private val cb: IHardwareCallback,
    ) : IHardwareChannel.Stub() {
        @Volatile
        private var open = true

        /** Like a port that has just come up: CONNECTED, then what it can do, from its own thread. */
        fun comeUp(transport: String, cfg: HwConfig) {
            val features = JSONObject()
            cfg.transportUri.substringAfter('?', "").split('&').map { it.split('=') }
                .filter { it.size == 2 && it[1].toBooleanStrictOrNull() != null }
                .forEach { features.put(it[0], it[1].toBoolean()) }
            val caps = JSONObject().put("version", "stand-in").put("transport", transport)
                .put("features", features)
            Thread {
                Thread.sleep(PORT_SETTLE_MS)
                event(HwEventCode.CONNECTED, "connected")
                event(HwEventCode.CAPABILITIES, caps.toString())
            }.start()
        }

        /** Replies come back ANSWER_MS after their request, one at a time, from the port's thread. */
        private val port = Executors.newSingleThreadScheduledExecutor()
        private var replyDueNs = 0L

        @Synchronized
        override fun write(data: ByteArray, off: Int, len: Int): Boolean {
            if (!open) return false
            // A half-duplex line carries one frame at a time: a frame written while a reply is
            // still due collides with it and reaches no device.
            if (bus.halfDuplex && System.nanoTime() < replyDueNs) return true
            val replies = bus.transfer(data.copyOfRange(off, off + len))
            if (replies.isEmpty()) return true
            replyDueNs = System.nanoTime() + ANSWER_MS * 1_000_000
            port.schedule({
                replies.forEach { reply ->
                    // A oneway call: what the app's callback throws never reaches the service.
                    runCatching { cb.onData(sessionId, reply) }
                        .onFailure { Log.w(TAG, "callback failed on ${reply.size} bytes", it) }
                }
            }, ANSWER_MS, TimeUnit.MILLISECONDS)
            return true
        }

        override fun request(data: ByteArray, timeoutMs: Int): ByteArray? =
            if (open) bus.transfer(data).firstOrNull() else null

        @Synchronized
        override fun close() {
            if (!open) return
            open = false
            port.shutdown()
            channels -= this
            event(HwEventCode.DISCONNECTED, "closed")
        }

        private fun event(code: HwEventCode, msg: String) {
            runCatching { cb.onEvent(sessionId, code.code, msg) }
        }
    }

    private companion object {
        const val TAG = "HardwareService"
        const val PORT_SETTLE_MS = 100L
        const val ANSWER_MS = 20L
    }
}
