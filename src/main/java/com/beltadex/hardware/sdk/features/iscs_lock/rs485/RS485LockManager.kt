/*
 * Drives key docks and lock docks over an RS485 link. init binds a hardware client, opens a raw
 * channel, starts a transmit worker, then reads slave addresses 1 to 22 to learn which answer as
 * key docks and which as lock docks. Every outgoing frame (scan reads, status polls, RFID reads,
 * control writes) passes through txQueue. One worker writes each frame and then waits on
 * currentAckWaiter until an ack callback completes it or the timeout passes. When scan replies go
 * quiet, onComplete fires and a status poll starts; status changes lead to RFID reads and listener
 * callbacks.
 */
package com.beltadex.hardware.sdk.features.iscs_lock.rs485

import android.content.Context
import android.util.Log

import com.beltadex.hardware.HwConfig
import com.beltadex.hardware.sdk.HardwareClient
import com.beltadex.hardware.sdk.features.ConnectType
import com.beltadex.hardware.sdk.features.entity.KeyBean
import com.beltadex.hardware.sdk.features.entity.KeyDockBean
import com.beltadex.hardware.sdk.features.entity.LockBean
import com.beltadex.hardware.sdk.features.entity.LockDockBean
import com.beltadex.hardware.sdk.features.iscs_lock.ISCSLockManager
import com.beltadex.hardware.sdk.protocol.ProtocolId
import com.beltadex.hardware.sdk.protocol.RS485FrameAck
import com.beltadex.hardware.sdk.protocol.createReadRS485Frame
import com.beltadex.hardware.sdk.protocol.createWriteRS485Frame
import com.beltadex.hardware.sdk.protocol.annotations.getFrameAckData
import com.beltadex.hardware.sdk.protocol.annotations.getFrameData
import com.beltadex.hardware.sdk.subsession.RouteSpec
import com.beltadex.hardware.sdk.subsession.SubSession
import com.beltadex.hardware.sdk.util.toHex

import java.net.BindException
import java.net.ConnectException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * The context is used only to build the hardware client, and transportUri is passed as given into
 * the channel configuration.
 */
class RS485LockManager(private val context: Context, private val transportUri: String) : ISCSLockManager() {

    /**
     * One queued frame. It holds the function that writes it, the ack wait limit, a hook run only
     * on timeout, and a deferred that the worker completes with true on ack or false on timeout.
     */
    private data class TxReq(
        val writer: suspend (ByteArray) -> Unit,
        val frame: ByteArray,
        val timeoutMs: Long,
        val onTimeout: (() -> Unit)? = null,
        val result: CompletableDeferred<Boolean> = CompletableDeferred()
    )

    /**
     * Unlimited capacity means send never suspends and trySend never fails for lack of room, so
     * frames reach the bus in the order they were queued.
     */
    private val txQueue = Channel<TxReq>(capacity = Channel.UNLIMITED)

    /**
     * The worker sets a fresh waiter before each write, and every ack path completes it through
     * releaseBusGateAfterAck. Completing an already completed deferred changes nothing, so several
     * releases for one frame do no harm.
     */
    @Volatile
    private var currentAckWaiter: CompletableDeferred<Unit>? = null
    /**
     * The worker waits this plus interFrameGapMs (4 ms in all) before each write, then
     * interFrameGapMs again after the ack, so frames start at least 6 ms plus the ack time apart.
     */
    private val turnaroundDelayMs: Long = 2L
    private val interFrameGapMs: Long = 2L
    /**
     * Per-frame ack limit. If all 22 scan addresses stay silent, the scan alone takes at least 22
     * × (520 + 6) = 11572 ms.
     */
    private val defaultTimeoutMs: Long = 520L

    /**
     * 初始化并连接传输层，同时触发后台任务：
     * - 连接传输层通道
     * - 扫描在线设备并回填状态
     */
    override fun init(onInitListener: InitListener): ISCSLockManager {
        // Stored first because checkScanFinish reads initListener later to report onComplete.
        this.initListener = onInitListener
        // The client must exist before connectRs485 calls bind on it; each init call builds a new
        // one.
        rs485Up()
        // Connect and scan run in order in one coroutine, so the scan begins only after the
        // channel and worker exist. If connectRs485 throws, no scan runs and onError gets why.
        scope.launch {
            if (!connected { connectRs485() }) return@launch
            scanDevice()
        }
        return this
    }

    /**
     * 通过锁 ID 控制单个锁。
     * @param lockBean 锁实体（包含 dockId 与 lockId）。
     * @param isOpen true 为开锁，false 为关锁。
     */
    override fun controlLockBeanLock(lockBean: LockBean, isOpen: Boolean) {
        // Only the first dock with a matching dockId is used; if there is none, or it has no
        // subSession yet, nothing is queued.
        lockDockList.firstOrNull { it.dockId == lockBean.dockId }?.let {
            it.subSession?.let { sub ->
                val dockId = lockBean.dockId
                val controlValue = if (isOpen) {
                    // The value is a bit mask and a command byte: 0x00 opens and 0xFF closes.
                    // Each register holds eight locks, so the bit is lockId mod 8. Control writes
                    // queue on txQueue like the polls, so only one frame is on the bus at a time.
                    byteArrayOf((1 shl lockBean.lockId % 8).toByte(), 0x00)
                } else {
                    byteArrayOf((1 shl lockBean.lockId % 8).toByte(), 0xFF.toByte())
                }
                // lockId 0 to 7 is written to register 0x0011, and higher IDs to 0x0012.
                if (lockBean.lockId < 8) {
                    queueOnSub(sub, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x11), controlValue)))
                } else {
                    // Example: lockId 9 gives mask 1 shl 1 = 0x02 written to 0x0012, while lockId
                    // 3 gives 0x08 written to 0x0011 in the branch above.
                    queueOnSub(sub, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x12), controlValue)))
                }
            }
        }
    }

    /**
     * 通过钥匙 ID 控制单个钥匙的开锁（仅钥匙位）。
     * @param keyBean 钥匙实体（包含 dockId 与 keyId）。
     * @param isOpen true 开锁，false 关锁。
     */
    override fun controlKeyBeanLock(keyBean: KeyBean, isOpen: Boolean) {
        // Same lookup as for locks: no matching dock or no subSession means no frame.
        keyDockList.firstOrNull { it.dockId == keyBean.dockId }?.let {
            it.subSession?.let { sub ->
                val dockId = keyBean.dockId
                // Each key owns four bits of register 0x0011, and bit keyId*4 is its lock bit:
                // keyId 0 gives mask 0x01 and keyId 1 gives 0x10. toByte keeps only the low eight
                // bits, so only keyIds 0 and 1 land inside the mask byte.
                val keyIndex = keyBean.keyId * 4
                val controlValue = if (isOpen) {
                    byteArrayOf((1 shl keyIndex).toByte(), 0x00)
                } else {
                    byteArrayOf((1 shl keyIndex).toByte(), 0xFF.toByte())
                }
                queueOnSub(sub, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x11), controlValue)))
            }
        }
    }

    /**
     * 通过钥匙 ID 控制单个钥匙位充电。
     * @param keyBean 钥匙实体。
     * @param isOpen 为 true 时写入 0x00；为 false 时写入 0xFF。
     */
    override fun controlKeyBeanCharge(keyBean: KeyBean, isOpen: Boolean) {
        keyDockList.firstOrNull { it.dockId == keyBean.dockId }?.let {
            it.subSession?.let { sub ->
                val dockId = keyBean.dockId
                // The charge bit sits one above the lock bit: keyId 0 gives 0x02 and keyId 1 gives
                // 0x20, and the same register 0x0011 is written.
                val keyIndex = keyBean.keyId * 4 + 1
                val controlValue = if (isOpen) {
                    byteArrayOf((1 shl keyIndex).toByte(), 0x00)
                } else {
                    byteArrayOf((1 shl keyIndex).toByte(), 0xFF.toByte())
                }
                queueOnSub(sub, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x11), controlValue)))
            }
        }
    }

    /**
     * 控制整柜锁的全部锁位：先写前 8 个锁位，再写最后 2 个锁位。
     * @param lockDockBean 锁柜实体。
     * @param isOpen true 开锁，false 关锁。
     */
    override fun controlLockDockBeanLock(lockDockBean: LockDockBean, isOpen: Boolean) {
        // Each of the two writes checks subSession separately; both are queued, back to back, on
        // the same sub-session.
        lockDockBean.subSession?.let {
            var controlValueFront = 0
            val dockId = lockDockBean.dockId
            // The first write carries the mask of the first 8 lock entries to 0x0011. The second
            // write, below, carries the mask of the last 2 to 0x0012.
            lockDockBean.lockList.take(8).forEach { bean -> controlValueFront = controlValueFront or (1 shl bean.lockId) }
            if (isOpen) {
                queueOnSub(it, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x11), byteArrayOf(controlValueFront.toByte(), 0x00))))
            } else {
                queueOnSub(it, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x11), byteArrayOf(controlValueFront.toByte(), 0xFF.toByte()))))
            }
        }
        lockDockBean.subSession?.let {
            var controlValueBack = 0
            val dockId = lockDockBean.dockId
            // takeLast(2) gives ids 8 and 9, which mod 8 become bits 0 and 1, so the mask is 0x03.
            lockDockBean.lockList.takeLast(2).forEach { bean -> controlValueBack = controlValueBack or (1 shl bean.lockId % 8) }
            if (isOpen) {
                queueOnSub(it, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x12), byteArrayOf(controlValueBack.toByte(), 0x00))))
            } else {
                queueOnSub(it, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x12), byteArrayOf(controlValueBack.toByte(), 0xFF.toByte()))))
            }
        }
    }

    /**
     * 通过锁 ID 列表控制锁柜中的多个锁。
     * @param lockDockBean 锁柜实体。
     * @param isOpen true 开锁，false 关锁。
     * @param lockIds 需要控制的锁 ID 列表。
     */
    override fun controlLockDockBeanLockByLockIds(lockDockBean: LockDockBean, isOpen: Boolean, lockIds: List<Int>) {
        lockDockBean.subSession?.let {
            var controlValueFront = 0
            val dockId = lockDockBean.dockId
            // Only entries whose lockId is in lockIds set bits. Example: lockIds [2, 9] gives
            // front mask 0x04 here and back mask 0x02 below. Both writes are queued even when one
            // mask is 0.
            lockDockBean.lockList.take(8).filter { lockIds.contains(it.lockId) }.forEach { bean -> controlValueFront = controlValueFront or (1 shl bean.lockId) }
            if (isOpen) {
                queueOnSub(it, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x11), byteArrayOf(controlValueFront.toByte(), 0x00))))
            } else {
                queueOnSub(it, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x11), byteArrayOf(controlValueFront.toByte(), 0xFF.toByte()))))
            }
        }
        lockDockBean.subSession?.let {
            var controlValueBack = 0
            val dockId = lockDockBean.dockId
            lockDockBean.lockList.takeLast(2).filter { lockIds.contains(it.lockId) }.forEach { bean -> controlValueBack = controlValueBack or (1 shl bean.lockId % 8) }
            if (isOpen) {
                queueOnSub(it, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x12), byteArrayOf(controlValueBack.toByte(), 0x00))))
            } else {
                queueOnSub(it, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x12), byteArrayOf(controlValueBack.toByte(), 0xFF.toByte()))))
            }
        }
    }

    /**
     * 控制钥匙柜中的全部钥匙位。
     * @param keyDockBean 钥匙柜实体。
     * @param isOpen true 开锁，false 关锁。
     */
    override fun controlKeyDockBeanLock(keyDockBean: KeyDockBean, isOpen: Boolean) {
        keyDockBean.subSession?.let {
            var controlValue = 0
            val dockId = keyDockBean.dockId
            // With the two keys built by keyStatusParse, the mask is 0x01 or 0x10 = 0x11. An empty
            // keyList sends mask 0.
            keyDockBean.keyList.forEach { bean ->
                controlValue = controlValue or (1 shl (bean.keyId * 4))
            }
            if (isOpen) {
                queueOnSub(it, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x11), byteArrayOf(controlValue.toByte(), 0x00))))
            } else {
                queueOnSub(it, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x11), byteArrayOf(controlValue.toByte(), 0xFF.toByte()))))
            }

        }
    }

    /**
     * 通过钥匙 ID 列表控制钥匙柜中的多个钥匙位。
     * @param keyDockBean 钥匙柜实体。
     * @param isOpen true 开锁，false 关锁。
     * @param keyIds 需要控制的钥匙 ID 列表。
     */
    override fun controlKeyDockBeanLockByKeyIds(keyDockBean: KeyDockBean, isOpen: Boolean, keyIds: List<Int>) {
        keyDockBean.subSession?.let {
            var controlValue = 0
            val dockId = keyDockBean.dockId
            // Example: keyIds [1] gives 0x10; ids not present in keyList add nothing.
            keyDockBean.keyList.filter { keyIds.contains(it.keyId) }.forEach { bean ->
                controlValue = controlValue or (1 shl (bean.keyId * 4))
            }
            if (isOpen) {
                queueOnSub(it, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x11), byteArrayOf(controlValue.toByte(), 0x00))))
            } else {
                queueOnSub(it, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x11), byteArrayOf(controlValue.toByte(), 0xFF.toByte()))))
            }
        }
    }

    /**
     * 控制钥匙柜中全部钥匙位的充电。
     * @param keyDockBean 钥匙柜实体。
     * @param isOpen 为 true 时写入 0x00；为 false 时写入 0xFF。
     */
    override fun controlKeyDockBeanCharge(keyDockBean: KeyDockBean, isOpen: Boolean) {
        keyDockBean.subSession?.let {
            var controlValue = 0
            val dockId = keyDockBean.dockId
            // Charge bits for keys 0 and 1 give 0x02 or 0x20 = 0x22.
            keyDockBean.keyList.forEach { bean ->
                controlValue = controlValue or (1 shl ((bean.keyId * 4) + 1))
            }
            if (isOpen) {
                queueOnSub(it, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x11), byteArrayOf(controlValue.toByte(), 0x00))))
            } else {
                queueOnSub(it, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x11), byteArrayOf(controlValue.toByte(), 0xFF.toByte()))))
            }
        }
    }

    /**
     * 通过钥匙 ID 列表控制钥匙柜中的多个钥匙位充电。
     * @param keyDockBean 钥匙柜实体。
     * @param isOpen 为 true 时写入 0x00；为 false 时写入 0xFF。
     * @param keyIds 需要控制的钥匙 ID 列表。
     */
    override fun controlKeyDockBeanChargeByKeyIds(keyDockBean: KeyDockBean, isOpen: Boolean, keyIds: List<Int>) {
        keyDockBean.subSession?.let {
            var controlValue = 0
            val dockId = keyDockBean.dockId
            // Example: keyIds [0] gives 0x02.
            keyDockBean.keyList.filter { keyIds.contains(it.keyId) }.forEach { bean ->
                controlValue = controlValue or (1 shl ((bean.keyId * 4) + 1))
            }
            if (isOpen) {
                queueOnSub(it, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x11), byteArrayOf(controlValue.toByte(), 0x00))))
            } else {
                queueOnSub(it, getFrameData(createWriteRS485Frame(dockId, byteArrayOf(0x00, 0x11), byteArrayOf(controlValue.toByte(), 0xFF.toByte()))))
            }
        }
    }

    private fun rs485Up() {
        client = HardwareClient(context)
    }


    /**
     * Binds the client, opens a raw-codec channel with a 500-byte maxPacket, then starts the
     * worker. It throws BindException when bind fails and ConnectException when open returns null,
     * and init's coroutine relies on that to skip the scan.
     */
    private suspend fun connectRs485() {
        val ok = client.bind()
        if (ok) {
            val cfg = HwConfig(
                    transportUri = transportUri,
                    codec = ProtocolId.RAW,
                    extras = mapOf("maxPacket" to "500")
            )
            // Connection event collection runs in its own coroutine, so it does not block the
            // channel open that follows.
            scope.launch { connectRs485Task() }
            // This callback sees every frame on the channel. While scanning, the reply's first
            // byte is the slave address, and the first byte of register 1 gives the dock type: 0
            // is a key dock, 1 is a lock dock. Any other value adds no dock but still counts as a
            // scan ack.
            this.channel = client.open(cfg, onData = { sessionId, payload ->
                if (isDeviceTypeCheck) {
                    Log.i("Rs485LockManager", "扫描接收:${payload.toHex()}")
                    val slaveAddress = payload[0]
                    val frame = payload.getFrameAckData<RS485FrameAck>()
                    when (frame.getRegister(1)[0].toInt()) {
                        0x00 -> {
                            val keyDock = KeyDockBean()
                            keyDock.dockId = slaveAddress
                            keyDock.connectType = ConnectType.RS485
                            // Each found dock gets its own sub-session routed to its RS485
                            // address. Its callback parses the reply by register and then releases
                            // the bus gate.
                            keyDock.subSession = client.createSubSession(channel!!, RouteSpec.RS485(slaveAddress.toInt())) { registerAddress, payloadSub ->
                                Log.i("Rs485LockManager", "接收:地址:$slaveAddress,${payloadSub.toHex()}")
                                keyStatusParse(keyDock, registerAddress, payloadSub.getFrameAckData<RS485FrameAck>())
                                releaseBusGateAfterAck()
                            }
                            keyDockList.add(keyDock)
                        }

                        0x01 -> {
                            val lockDock = LockDockBean()
                            lockDock.dockId = slaveAddress
                            lockDock.connectType = ConnectType.RS485
                            lockDock.subSession = client.createSubSession(channel!!, RouteSpec.RS485(slaveAddress.toInt())) { registerAddress, payloadSub ->
                                Log.i("Rs485LockManager", "接收:地址:$slaveAddress,${payloadSub.toHex()}")
                                lockStatusParse(lockDock, registerAddress, payloadSub.getFrameAckData<RS485FrameAck>())
                                releaseBusGateAfterAck()
                            }
                            lockDockList.add(lockDock)
                        }

                        else -> {

                        }

                    }
                    // Balances the increment made in scanDevice for this address and schedules a
                    // quiet check.
                    onAnyValidAckDuringScan()
                }
                releaseBusGateAfterAck()

            })
            if (this.channel == null) {
                throw ConnectException("open channel failed")
            }
            // The worker starts only once the channel is set, and scanDevice runs only after this
            // method returns, so the first scan frame finds a running worker.
            startTxWorker()
        } else {
            throw BindException("can service bind failed")
        }
    }


    private suspend fun connectRs485Task() {
        ConnectEventsCollector(this)(scope)
    }

    /**
     * Reads register 0x0000 at addresses 1 to 22, one at a time. sendOnBus suspends until that
     * frame is acked or times out. The counter goes up only while scanning and comes back down
     * either through onAnyValidAckDuringScan or through the request's onTimeout.
     */
    private suspend fun scanDevice() {
        for (i in 1..<23) {
            val data = createReadRS485Frame(i.toByte(), byteArrayOf(0x00, 0x00), 1)
            if (isDeviceTypeCheck) {
                inScanCounter.incrementAndGet()
            }
            sendOnBus(getFrameData(data), defaultTimeoutMs)
        }
    }

    /**
     * Each pass reads two registers from 0x0010 on every key dock, then on every lock dock,
     * waiting for each reply, and then sleeps 500 ms. A pass therefore lasts 500 ms plus all frame
     * times, and a silent dock adds up to 526 ms.
     */
    private fun loopStatus() {
        scope.launch {
            while (isActive) {
                keyDockList.forEach {
                    it.subSession?.let { sub ->
                        sendOnSub(sub, getFrameData(createReadRS485Frame(it.dockId, byteArrayOf(0x00, 0x10), 2)))
                    }
                }
                lockDockList.forEach {
                    it.subSession?.let { sub ->
                        sendOnSub(sub, getFrameData(createReadRS485Frame(it.dockId, byteArrayOf(0x00, 0x10), 2)))
                    }
                }
                delay(500)
            }
        }
    }

    /**
     * The timestamp is refreshed for any channel reply handled here; the counter and finish check
     * apply only while scanning.
     */
    private fun onAnyValidAckDuringScan() {
        lastScanAckTs = System.currentTimeMillis()
        if (isDeviceTypeCheck) {
            inScanCounter.decrementAndGet()
            checkScanFinish()
        }
    }

    /**
     * Each call launches its own delayed check. The scan ends only if, after scanQuietMs, scanning
     * is still flagged, no scan frame is outstanding, and no ack came in the last scanQuietMs.
     * Clearing the flag first makes later checks stop at the first test, so onComplete and
     * loopStatus run once.
     */
    private fun checkScanFinish() {
        scope.launch {
            delay(scanQuietMs)
            if (!isDeviceTypeCheck) return@launch
            if (inScanCounter.get() > 0) return@launch
            if (System.currentTimeMillis() - lastScanAckTs >= scanQuietMs) {
                isDeviceTypeCheck = false
                initListener?.onComplete()
                loopStatus()
            }
        }
    }

    /**
     * Writes straight to the channel rather than to a sub-session, because during the scan no dock
     * exists yet. onTimeout keeps the scan counter balanced for addresses that never answer.
     */
    private suspend fun sendOnBus(frame: ByteArray, t: Long): Boolean {
        val req = TxReq(
            writer = { data -> channel?.write(data, 0, data.size) },
            frame = frame,
            timeoutMs = t,
            onTimeout = {
                if (isDeviceTypeCheck) {
                    inScanCounter.decrementAndGet()
                    checkScanFinish()
                }
            }
        )
        txQueue.send(req)
        return req.result.await()
    }

    /**
     * Suspends until the worker has handled this frame; it returns true only if an ack came before
     * the timeout.
     */
    private suspend fun sendOnSub(sub: SubSession, frame: ByteArray, t: Long = defaultTimeoutMs): Boolean {
        val req = TxReq(SubWriter(sub)::invoke, frame, t)
        txQueue.send(req)
        return req.result.await()
    }

    /** As sendOnSub, without waiting: the queue is unlimited, so trySend always takes the frame. */
    private fun queueOnSub(sub: SubSession, frame: ByteArray) {
        txQueue.trySend(TxReq(SubWriter(sub)::invoke, frame, defaultTimeoutMs))
    }

    /**
     * Does nothing when no waiter is set or it is already complete.
     */
    private fun releaseBusGateAfterAck() {
        currentAckWaiter?.complete(Unit)
    }

    /**
     * The worker handles requests strictly one after another, and sendOnSub and sendOnBus callers
     * stay suspended until their own frame is done.
     */
    private fun startTxWorker() {
        scope.launch {
            for (req in txQueue) {
                delay(turnaroundDelayMs)
                delay(interFrameGapMs)
                val waiter = CompletableDeferred<Unit>()
                // The waiter is installed before the write, so an ack that comes back at once
                // still finds it and is not lost.
                currentAckWaiter = waiter
                req.writer(req.frame)
                // withTimeoutOrNull returns null when the limit passes, and that becomes false.
                val got = withTimeoutOrNull(req.timeoutMs) { WaiterAwaitTask(waiter)(this) } ?: false
                if (!got) req.onTimeout?.invoke()
                // onTimeout has already run by now, so a scan counter change happens before the
                // awaiting caller resumes.
                req.result.complete(got)
                delay(interFrameGapMs)
            }
        }
    }

    /**
     * On the first reply from a dock, two KeyBeans with ids 0 and 1 are created. Until then
     * keyList is empty, and the dock-wide key control methods build a mask of 0.
     */
    private fun keyStatusParse(keyDockBean: KeyDockBean, registerAddress: ByteArray?, rs485FrameAck: RS485FrameAck) {
        if (keyDockBean.keyList.isEmpty()) {
            for (keyId in 0..<2) {
                val keyBean = KeyBean()
                keyBean.dockId = keyDockBean.dockId
                keyBean.connectType = keyDockBean.connectType
                keyBean.keyId = keyId
                keyDockBean.keyList.add(keyBean)
            }
        }
        when {
            registerAddress.contentEquals(byteArrayOf(0x00, 0x10)) -> {
                // Byte i of register 1 describes key i: bit 0 means present and bit 1 means
                // charging. Example: bytes 0x03, 0x00 mean key 0 is present and charging and key 1
                // is absent; a missing byte counts as 0.
                val keyStatus = rs485FrameAck.getRegister(1)
                for (i in 0..<minOf(2, keyDockBean.keyList.size)) {
                    val keyBean = keyDockBean.keyList[i]
                    val status = (keyStatus.getOrNull(i)?.toInt() ?: 0)
                    val keyExists = ((status shr 0) and 0x01) == 1
                    val keyCharge = ((status shr 1) and 0x01) == 1
                    // Acts only on a change. A newly present key gets an RFID read, and its
                    // listener call waits for that reply. A key that is now absent is reported at
                    // once.
                    if (keyBean.keyExists != keyExists || keyBean.keyCharge != keyCharge) {
                        keyBean.keyExists = keyExists
                        keyBean.keyCharge = keyCharge
                        if (keyExists) {
                            releaseBusGateAfterAck()
                            readKeyRfid(keyBean)
                        } else {
                            deviceChangeListener?.onKeyChange(keyBean)
                        }
                    }
                }
            }

            registerAddress.contentEquals(byteArrayOf(0x00, 0x20)) || registerAddress.contentEquals(byteArrayOf(0x00, 0x24)) -> {
                // Register 0x0020 answers for key 0 and 0x0024 for key 1, matching readKeyRfid's
                // 0x20 + keyId*4. The four registers are hex-encoded with leading zeros trimmed.
                val keyRFID = rs485FrameAck.getRegister(4)
                if (registerAddress.contentEquals(byteArrayOf(0x00, 0x20))) {
                    val keyBean = keyDockBean.keyList[0]
                    keyBean.keyRFID = keyRFID.toHex(false).trimStart('0').ifEmpty { "0" }
                    deviceChangeListener?.onKeyChange(keyBean)
                } else if (registerAddress.contentEquals(byteArrayOf(0x00, 0x24))) {
                    val keyBean = keyDockBean.keyList[1]
                    keyBean.keyRFID = keyRFID.toHex(false).trimStart('0').ifEmpty { "0" }
                    deviceChangeListener?.onKeyChange(keyBean)
                }
            }
        }
    }

    /**
     * On the first reply from a dock, ten LockBeans with ids 0 to 9 are created.
     */
    private fun lockStatusParse(lockDockBean: LockDockBean, registerAddress: ByteArray?, rs485FrameAck: RS485FrameAck) {
        if (lockDockBean.lockList.isEmpty()) {
            for (lockId in 0..<10) {
                val lockBean = LockBean()
                lockBean.dockId = lockDockBean.dockId
                lockBean.connectType = lockDockBean.connectType
                lockBean.lockId = lockId
                lockDockBean.lockList.add(lockBean)
            }
        }

        if (registerAddress.contentEquals(byteArrayOf(0x00, 0x10))) {
            val lockStatus = rs485FrameAck.getRegister(1)
            // Bits 0 to 4 of the first byte of register 1 give presence for the first five lock
            // entries. Example: 0x05 marks locks 0 and 2 present and locks 1, 3 and 4 absent.
            val bitmask = (lockStatus.getOrNull(0)?.toInt() ?: 0)
            for (i in 0..<minOf(5, lockDockBean.lockList.size)) {
                val lockBean = lockDockBean.lockList[i]
                val lockExists = ((bitmask shr i) and 0x01) == 1
                if (lockBean.lockExists != lockExists) {
                    lockBean.lockExists = lockExists
                    if (lockExists) {
                        releaseBusGateAfterAck()
                        readLockRfid(lockBean)
                    } else {
                        deviceChangeListener?.onLockChange(lockBean)
                    }
                }
            }
        } else {
            // Any other reply must come from one of the ten addresses 0x20, 0x24, up to 0x44;
            // replies from other registers are dropped.
            val addr = registerAddress ?: return
            if ((0x20..0x44 step 4).none { addr.contentEquals(byteArrayOf(0x00, it.toByte())) }) return
            // Example: 0x2C gives (0x2C - 0x20) / 4 = 3. Anything above 0x30 computes above 4 and
            // is clamped to index 4.
            val index = (((addr[1].toInt() and 0xFF) - 0x20) / 4).coerceIn(0, 4)
            val lockRFID = rs485FrameAck.getRegister(4)
            val lockBean = lockDockBean.lockList[index]
            lockBean.lockRFID = lockRFID.toHex(false).trimStart('0').ifEmpty { "0" }
            deviceChangeListener?.onLockChange(lockBean)
        }
    }

    /**
     * Runs in a new coroutine, so the parse inside the data callback does not wait for the RFID
     * reply. Example: key 1 reads four registers from 0x24.
     */
    private fun readKeyRfid(keyBean: KeyBean) {
        val keyDock = keyDockList.firstOrNull { it.dockId == keyBean.dockId } ?: return
        val sub = keyDock.subSession ?: return
        scope.launch {
            val register = byteArrayOf(0x00, (0x20 + keyBean.keyId * 4).toByte())
            sendOnSub(sub, getFrameData(createReadRS485Frame(keyBean.dockId, register, 4)))
        }
    }

    /**
     * Example: lockId 3 reads four registers from 0x20 + 12 = 0x2C, which lockStatusParse maps
     * back to index 3.
     */
    private fun readLockRfid(lockBean: LockBean) {
        val lockDock = lockDockList.firstOrNull { it.dockId == lockBean.dockId } ?: return
        val sub = lockDock.subSession ?: return
        scope.launch {
            val register = byteArrayOf(0x00, (0x20 + lockBean.lockId * 4).toByte())
            sendOnSub(sub, getFrameData(createReadRS485Frame(lockBean.dockId, register, 4)))
        }
    }

}
