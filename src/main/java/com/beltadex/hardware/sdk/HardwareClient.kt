/*
 * Connects to a separate hardware service through Android service binding and exposes it to
 * coroutine callers. bind must succeed before open, since open returns null while no service is
 * held. Each open registers a binder callback that parses CAPABILITIES events into a per-session
 * cache and republishes every event on a shared flow. The same callback feeds each data payload
 * first to the sub-session registry and then to the caller's handler. The registry and the cache
 * are shared by all opened channels, and both closeAll and unbind empty them.
 */
package com.beltadex.hardware.sdk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.beltadex.hardware.HwConfig
import com.beltadex.hardware.IHardwareCallback
import com.beltadex.hardware.IHardwareChannel
import com.beltadex.hardware.IHardwareService
import com.beltadex.hardware.sdk.subsession.RouteSpec
import com.beltadex.hardware.sdk.subsession.SubSession
import com.beltadex.hardware.sdk.subsession.SubSessionRegistry
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject

class HardwareClient(private val ctx: Context) {
    private var service: IHardwareService? = null
    private var conn: ServiceConnection? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds up to 64 pending events and drops the oldest when full, so tryEmit never suspends a
     * binder thread. With no replay, events sent while nobody collects are lost.
     */
    private val _events = MutableSharedFlow<Triple<Int, HwEventCode, String>>(
        extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val events: SharedFlow<Triple<Int, HwEventCode, String>> = _events.asSharedFlow()

    // Sub-session 支持
    private val subs = SubSessionRegistry()
    // 能力缓存
    private val caps = ConcurrentHashMap<Int, Capabilities>()

    // --- 绑定 ---

    suspend fun bind(): Boolean = withContext(Dispatchers.Main) {
        // Runs on Main because the ServiceConnection callbacks arrive there too, so both sides
        // write service and conn on one thread. An existing binding returns true without binding
        // again.
        if (service != null) return@withContext true
        return@withContext suspendCancellableCoroutine { cont ->
            val c = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    service = IHardwareService.Stub.asInterface(binder)
                    // 服务重连时不能再次恢复已完成的协程
                    if (cont.isActive) cont.resume(true) {}
                }
                // Only the service reference is cleared; conn is kept so that unbind can still
                // release the binding.
                override fun onServiceDisconnected(name: ComponentName?) { service = null }
            }
            conn = c
            val intent = Intent().apply {
                setComponent(ComponentName("com.beltadex.hardware", "com.beltadex.hardware.service.HardwareService"))
            }
            val ok = ctx.bindService(intent, c, Context.BIND_AUTO_CREATE)
            // A failed bindService call never produces a connection callback, so the caller is
            // resumed with false here instead of waiting.
            if (!ok) cont.resume(false) {}
            cont.invokeOnCancellation { runCatching { ctx.unbindService(c) } }
        }
    }

    /**
     * Keeps the binding alive but discards local sub-session and capability state.
     */
    fun closeAll() {
        service?.closeAll()
        subs.clear()
        caps.clear()
    }

    /**
     * Clearing service first makes open return null as soon as this is called.
     */
    fun unbind() {
        service = null
        conn?.let { runCatching { ctx.unbindService(it) } }
        conn = null
        subs.clear()
        caps.clear()
    }

    // --- 打开通道 ---

    suspend fun open(cfg: HwConfig, onData: (Int, ByteArray) -> Unit = { _, _ -> }): IHardwareChannel? {
        val s = service ?: return null
        val cb = object : IHardwareCallback.Stub() {
            override fun onEvent(sessionId: Int, code: Int, msg: String) {
                // A payload that fails to parse is swallowed, and any earlier cache entry for that
                // session stays. A missing features object gives an empty map, and a non-boolean
                // feature reads as false.
                if (code == HwEventCode.CAPABILITIES.code) {
                    runCatching {
                        val j = JSONObject(msg)
                        val feats = j.optJSONObject("features")?.let { o ->
                            buildMap {
                                val keys = o.keys()
                                while (keys.hasNext()) {
                                    val k = keys.next()
                                    put(k, o.optBoolean(k, false))
                                }
                            }
                        } ?: emptyMap()
                        caps[sessionId] = Capabilities(
                            j.optString("version", null),
                            j.optString("transport", null),
                            feats
                        )
                    }
                }
                // Codes outside the enum are reported as ERROR. For example, code 7 reaches
                // collectors as ERROR with its original message.
                val ec = HwEventCode.entries.firstOrNull { it.code == code } ?: HwEventCode.ERROR
                _events.tryEmit(Triple(sessionId, ec, msg))
            }
            override fun onData(sessionId: Int, payload: ByteArray) {
                // The registry sees the payload before the caller's onData does.
                subs.dispatch(payload)
                onData(sessionId, payload)
            }
        }
        // The IPC call runs on the IO dispatcher, and a null channel from the service is passed
        // straight through.
        return withContext(Dispatchers.IO) { s.open(cfg, cb) }
    }

    // --- Sub-session ---

    fun createSubSession(
        parent: IHardwareChannel,
        spec: RouteSpec,
        onData: (prefix: ByteArray?, payload: ByteArray) -> Unit = { _, _ -> }
    ): SubSession {
        val sub = SubSession(parent, spec, onData)
        subs.register(sub)
        return sub
    }

    fun removeSubSession(sub: SubSession) {
        subs.unregister(sub)
    }

    fun clearSubSessions() { subs.clear() }

    // --- 能力查询 ---

    data class Capabilities(
        val version: String?,
        val transport: String?,
        val features: Map<String, Boolean>
    )

    /**
     * Returns null until a CAPABILITIES event has arrived for this session, or after closeAll or
     * unbind.
     */
    fun getCapabilities(sessionId: Int): Capabilities? = caps[sessionId]
}
