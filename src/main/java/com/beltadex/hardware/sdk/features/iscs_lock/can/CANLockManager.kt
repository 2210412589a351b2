/*
 * Drives CAN-connected key docks and lock docks. It binds a hardware client and opens one raw
 * channel. It then probes node IDs 1 to 15 and builds a dock object for each node that answers
 * with a known device type. Setup runs in a fixed order inside one coroutine: connect, scan, then
 * a 500 ms polling loop. Each dock gets a sub-session routed by its CAN ID, and its replies go
 * through an annotation-driven parser into the key or lock status parser, which updates the shared
 * bean lists and notifies the change listener. Commands write object 0x6011, status is read from
 * 0x6010, and RFIDs from 0x6020 onward.
 */
package com.beltadex.hardware.sdk.features.iscs_lock.can

import android.content.Context

import com.beltadex.hardware.HwConfig
import com.beltadex.hardware.sdk.HardwareClient
import com.beltadex.hardware.sdk.features.ConnectType
import com.beltadex.hardware.sdk.features.entity.KeyBean
import com.beltadex.hardware.sdk.features.entity.KeyDockBean
import com.beltadex.hardware.sdk.features.entity.LockBean
import com.beltadex.hardware.sdk.features.entity.LockDockBean
import com.beltadex.hardware.sdk.features.iscs_lock.ISCSLockManager
import com.beltadex.hardware.sdk.protocol.CanFrameAck
import com.beltadex.hardware.sdk.protocol.FrameAckCheckSumException
import com.beltadex.hardware.sdk.protocol.FrameAckErrorException
import com.beltadex.hardware.sdk.protocol.ProtocolId
import com.beltadex.hardware.sdk.protocol.annotations.CheckSumType
import com.beltadex.hardware.sdk.protocol.annotations.Endian
import com.beltadex.hardware.sdk.protocol.annotations.Field
import com.beltadex.hardware.sdk.protocol.annotations.Frame
import com.beltadex.hardware.sdk.protocol.annotations.getFrameData
import com.beltadex.hardware.sdk.protocol.createReadCanFrame
import com.beltadex.hardware.sdk.protocol.createWriteCanFrame
import com.beltadex.hardware.sdk.subsession.RouteSpec
import com.beltadex.hardware.sdk.util.CanWire
import com.beltadex.hardware.sdk.util.Checksums
import com.beltadex.hardware.sdk.util.toHex

import java.net.BindException
import java.net.ConnectException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * ISCS门架管理器实现类
 *
 * 继承自ISCSLockManager，实现ISCS 门架的具体控制逻辑
 *
 * @param context Android上下文，用于服务绑定
 * @param transportUri 通信总线
 */
class CANLockManager(private val context: Context, private val transportUri: String) : ISCSLockManager() {

    /**
     * Returns at once. The listener gets onStatus from the event stream, and gets onComplete only
     * after the scan's quiet period. If the connected wrapper returns false, neither the scan nor
     * the polling starts.
     */
    override fun init(onInitListener: InitListener): ISCSLockManager {
        initListener = onInitListener
        // Must run before the coroutine, because connectCan, scanDevice and onCanFrame all use the
        // client it creates.
        canUp()
        scope.launch {
            if (!connected { connectCan() }) return@launch
            scanDevice()
            loopStatus()
        }
        return this
    }

    /**
     * 控制挂锁开关状态
     *
     * @param lockBean 挂锁对象
     * @param isOpen 开锁或关锁动作
     */
    override fun controlLockBeanLock(lockBean: LockBean, isOpen: Boolean) {
        // Finds the dock by dockId in the scanned lock docks; if none matches, nothing is sent.
        lockDockList.find { it.dockId == lockBean.dockId }?.let {
            // Byte 0 picks the action (0x00 open, 0xFF close). Byte 1 is a one-hot lock mask:
            // lockId 3 gives 0x08. The mask is cut to one byte, so only lock IDs 0 to 7 fit in it.
            val writeCanData = byteArrayOf(
                if (isOpen) 0x00 else 0xFF.toByte(),
                (0x01 shl lockBean.lockId).toByte()
            )
            // Command 0x02 writes object 0x6011, sub-index 0x00. The same object carries lock, key
            // and charge commands, which differ only in their action byte and mask bits.
            it.subSession?.write(createWriteCanFrame(0x02, byteArrayOf(0x60, 0x11), 0x00, writeCanData).getFrameData())
        }
    }

    /**
     * 控制按钮开关状态
     *
     * @param keyBean 按钮对象
     * @param isOpen 开或关动作
     */
    override fun controlKeyBeanLock(keyBean: KeyBean, isOpen: Boolean) {
        keyDockList.find { it.dockId == keyBean.dockId }?.let {
            // Each key owns a four-bit group in the mask, and its open/close bit is the lowest
            // one, so key 0 maps to 0x01 and key 1 to 0x10.
            val writeCanData = byteArrayOf(
                if (isOpen) 0x00 else 0xFF.toByte(),
                (0x01 shl keyBean.keyId * 4).toByte()
            )
            it.subSession?.write(createWriteCanFrame(0x02, byteArrayOf(0x60, 0x11), 0x00, writeCanData).getFrameData())
        }
    }

    /**
     * 控制按钮灯状态
     *
     * @param keyBean 按钮对象
     * @param isOpen 开或关动作
     */
    override fun controlKeyBeanCharge(keyBean: KeyBean, isOpen: Boolean) {
        keyDockList.find { it.dockId == keyBean.dockId }?.let {
            // Charging uses the inverted action byte (0xFF on, 0x00 off) and bit one of the key's
            // group: key 0 gives 0x02, key 1 gives 0x20.
            val writeCanData = byteArrayOf(
                if (isOpen) 0xFF.toByte() else 0x00,
                (0x01 shl (keyBean.keyId * 4 + 1)).toByte()
            )
            it.subSession?.write(createWriteCanFrame(0x02, byteArrayOf(0x60, 0x11), 0x00, writeCanData).getFrameData())
        }
    }

    /**
     * 批量控制挂锁坞所有挂锁开关状态
     *
     * @param lockDockBean 挂锁坞对象
     * @param isOpen 开或关动作
     */
    override fun controlLockDockBeanLock(lockDockBean: LockDockBean, isOpen: Boolean) {
        // Uses the dock's own sub-session instead of a list lookup, so a dock with no sub-session
        // is skipped without a write.
        lockDockBean.subSession?.let {
            // ORs every lock's bit together. With the five locks that lockStatusParse creates, the
            // mask is 0x1F. If the list is still empty, the mask is 0 and the frame is still
            // written.
            val writeCanData = byteArrayOf(
                if (isOpen) 0x00 else 0xFF.toByte(),
                lockDockBean.lockList.fold(0) { acc, lockBean ->
                    acc or (0x01 shl lockBean.lockId)
                }.toByte()
            )
            it.write(createWriteCanFrame(0x02, byteArrayOf(0x60, 0x11), 0x00, writeCanData).getFrameData())
        }
    }

    /**
     * 批量控制挂锁坞指定挂锁开关状态
     *
     * @param lockDockBean 挂锁坞对象
     * @param isOpen 开/关
     * @param lockIds 指定索引列表
     */
    override fun controlLockDockBeanLockByLockIds(
        lockDockBean: LockDockBean,
        isOpen: Boolean,
        lockIds: List<Int>
    ) {
        lockDockBean.subSession?.let {
            // Only locks whose lockId is in lockIds add their bit, and IDs the dock lacks are
            // ignored: lockIds [1, 4, 9] gives 0x12.
            val writeCanData = byteArrayOf(
                if (isOpen) 0x00 else 0xFF.toByte(),
                lockDockBean.lockList.filter { lockIds.contains(it.lockId) }.fold(0) { acc, lockBean ->
                    acc or (0x01 shl lockBean.lockId)
                }.toByte()
            )
            it.write(createWriteCanFrame(0x02, byteArrayOf(0x60, 0x11), 0x00, writeCanData).getFrameData())
        }
    }

    /**
     * 批量控制按钮坞所有按钮开关状态
     *
     * @param keyDockBean 按钮坞对象
     * @param isOpen 开或关动作
     */
    override fun controlKeyDockBeanLock(keyDockBean: KeyDockBean, isOpen: Boolean) {
        keyDockBean.subSession?.let {
            // With the two keys that keyStatusParse creates, this gives 0x01 or 0x10 = 0x11.
            val writeCanData = byteArrayOf(
                if (isOpen) 0x00 else 0xFF.toByte(),
                keyDockBean.keyList.fold(0) { acc, keyBean ->
                    acc or (0x01 shl (keyBean.keyId * 4))
                }.toByte()
            )
            it.write(createWriteCanFrame(0x02, byteArrayOf(0x60, 0x11), 0x00, writeCanData).getFrameData())
        }
    }

    /**
     * 批量控制按钮坞指定按钮开关状态
     *
     * @param keyDockBean 按钮坞对象
     * @param isOpen 开或关动作
     * @param keyIds 指定索引列表
     */
    override fun controlKeyDockBeanLockByKeyIds(keyDockBean: KeyDockBean, isOpen: Boolean, keyIds: List<Int>) {
        keyDockBean.subSession?.let {
            // keyIds [1] yields 0x10; an empty selection yields 0, and the frame is still written.
            val writeCanData = byteArrayOf(
                if (isOpen) 0x00 else 0xFF.toByte(),
                keyDockBean.keyList.filter { keyIds.contains(it.keyId) }.fold(0) { acc, keyBean ->
                    acc or (0x01 shl (keyBean.keyId * 4))
                }.toByte()
            )
            it.write(createWriteCanFrame(0x02, byteArrayOf(0x60, 0x11), 0x00, writeCanData).getFrameData())
        }
    }

    /**
     * 批量控制按钮坞所有充电状态
     *
     * @param keyDockBean 按钮坞对象
     * @param isOpen 开或关动作
     */
    override fun controlKeyDockBeanCharge(keyDockBean: KeyDockBean, isOpen: Boolean) {
        keyDockBean.subSession?.let {
            // Every key's charge bit: 0x02 or 0x20 = 0x22.
            val writeCanData = byteArrayOf(
                if (isOpen) 0xFF.toByte() else 0x00,
                keyDockBean.keyList.fold(0) { acc, keyBean ->
                    acc or (0x01 shl (keyBean.keyId * 4 + 1))
                }.toByte()
            )
            it.write(createWriteCanFrame(0x02, byteArrayOf(0x60, 0x11), 0x00, writeCanData).getFrameData())
        }
    }

    /**
     * 批量控制按钮坞指定索引充电状态
     *
     * @param keyDockBean 按钮坞对象
     * @param isOpen 开/关
     * @param keyIds 指定索引列表
     */
    override fun controlKeyDockBeanChargeByKeyIds(
        keyDockBean: KeyDockBean,
        isOpen: Boolean,
        keyIds: List<Int>
    ) {
        keyDockBean.subSession?.let {
            // Filtered the same way as the key selection, but uses bit one of each group, so
            // keyIds [0] yields 0x02.
            val writeCanData = byteArrayOf(
                if (isOpen) 0xFF.toByte() else 0x00,
                keyDockBean.keyList.filter { keyIds.contains(it.keyId) }.fold(0) { acc, keyBean ->
                    acc or (0x01 shl (keyBean.keyId * 4 + 1))
                }.toByte()
            )
            it.write(createWriteCanFrame(0x02, byteArrayOf(0x60, 0x11), 0x00, writeCanData).getFrameData())
        }
    }

    /**
     * CAN总线初始化
     *
     * 创建硬件客户端
     */
    private fun canUp() {
        // Each call replaces the client, so it must run before connectCan and before any
        // sub-session is created.
        client = HardwareClient(context)
    }

    /**
     * 绑定硬件服务并打开通信通道
     *
     * @throws BindException 服务绑定失败时抛出
     * @throws ConnectException 通道打开失败时抛出
     */
    private suspend fun connectCan() {
        // When bind() returns false, the message lambda runs and throws BindException itself, so
        // callers see that type and not IllegalArgumentException.
        require(client.bind()) { throw BindException("can service bind failed") }
        // onCanFrame unpacks each payload itself with CanWire.tryUnpack. The channel's reads use
        // the 500 ms timeout set here.
        val hwConfig = HwConfig(
            transportUri = transportUri,
            codec = ProtocolId.RAW,
            readTimeoutMs = 500
        )
        // 用协程接管状态流
        scope.launch {
            // collectLatest cancels a listener call that is still running when a newer event
            // arrives. Only the second component, the status code, is passed on.
            client.events.collectLatest { (_, code, _) ->
                initListener?.onStatus(code)
            }
        }

        // Every frame on the channel reaches onCanFrame, which acts only while the device type
        // check is on.
        channel = client.open(hwConfig) { sid, payload ->
            onCanFrame(sid, payload)
        }
        // Throwing here keeps scanDevice from running, so its channel!! is not reached with a null
        // channel.
        if (channel == null) throw ConnectException("open channel failed")
    }

    /**
     * CAN扫描设备
     */
    private suspend fun scanDevice() {
        // Sends one read of object 0x6000 to each node 1 to 15 on CAN ID 0x600 + node, for example
        // 0x605 for node 5. onCanFrame maps reply IDs back into this range.
        for (i in 0x01..0x0F) {
            CanWire.pack(0x600 + i, createReadCanFrame(byteArrayOf(0x60, 0x00), 0x00).getFrameData()).let {
                // Written straight on the raw channel, because no sub-session exists until a node
                // answers.
                channel!!.write(it, 0, it.size)
            }
        }
        // Replies arrive on the callback thread after the writes, so the type check stays on for
        // the quiet period. From then on onCanFrame creates no more docks. Later frames are
        // handled only through each dock's sub-session.
        delay(scanQuietMs)
        isDeviceTypeCheck = false
        // Fires once, after the dock lists stop growing, so listeners can read them from this
        // point on.
        initListener?.onComplete()
    }

    /**
     * 设备状态轮询
     *
     * 定期读取设备状态
     */
    private fun loopStatus() {
        scope.launch {
            // Stops when the scope is cancelled. This polling drives keyStatusParse and
            // lockStatusParse, which in turn send the RFID reads.
            while (isActive) {
                // 读取按钮状态
                keyDockList.forEach {
                    it.subSession?.write(createReadCanFrame(byteArrayOf(0x60, 0x10), 0x00).getFrameData())
                }
                // 读取挂锁状态
                lockDockList.forEach {
                    it.subSession?.write(createReadCanFrame(byteArrayOf(0x60, 0x10), 0x00).getFrameData())
                }
                // 每500毫秒一次
                delay(500)
            }
        }
    }

    /**
     * 解析按钮坞状态码
     *
     * @param keyDockBean 按钮坞对象
     * @param canFrameAck 下位机返回的数据
     */
    private fun keyStatusParse(keyDockBean: KeyDockBean, canFrameAck: CanFrameAck) {
        // Beans are created on a dock's first reply, so keyList stays empty until that dock
        // answers a poll.
        if (keyDockBean.keyList.isEmpty()) {
            repeat(0x02) {
                keyDockBean.keyList.add(KeyBean().also { keyBean ->
                    keyBean.dockId = keyDockBean.dockId
                    keyBean.connectType = keyDockBean.connectType
                    keyBean.keyId = it
                })
            }
        }
        when {
            /**
             * KeyBean存在和充电状态
             */
            canFrameAck.objectRef.contentEquals(byteArrayOf(0x60, 0x10)) -> {
                // Register byte n belongs to key n, with bit 0 for presence and bit 1 for
                // charging. Bytes [0x03, 0x00] mean key 0 is present and charging and key 1 is
                // absent. A missing byte counts as 0.
                val keyStatus = canFrameAck.getRegister(2)
                for (keyId in 0 until keyDockBean.keyList.size.coerceAtMost(0x02)) {
                    val keyBean = keyDockBean.keyList[keyId]
                    val byte = keyStatus.getOrNull(keyId)
                    val exists = ((byte?.toInt() ?: 0) shr 0x00 and 0x01) == 0x01
                    val charge = ((byte?.toInt() ?: 0) shr 0x01 and 0x01) == 0x01
                    // Acts only on a change. For a present key the listener is not called here but
                    // later, from the RFID reply, so a charge change on a present key also
                    // re-reads its RFID.
                    if (keyBean.keyExists != exists || keyBean.keyCharge != charge) {
                        keyBean.keyExists = exists
                        keyBean.keyCharge = charge
                        if (exists) readKeyRfid(keyBean) else {
                            keyBean.keyRFID = ""
                            keyBean.keyMac = null
                            deviceChangeListener?.onKeyChange(keyBean)
                        }
                    }
                }
            }

            /**
             * KeyBean 0#按钮ID
             */
            canFrameAck.objectRef.contentEquals(byteArrayOf(0x60, 0x20)) -> {
                // Key 0's RFID arrives at object 0x6020 and key 1's at 0x6024, matching 0x20 +
                // keyId * 4 in readKeyRfid. The four bytes are reversed before hex formatting, so
                // the last received byte comes first.
                val keyRFID = canFrameAck.getRegister(4)
                val keyBean = keyDockBean.keyList[0x00]
                keyBean.keyRFID = keyRFID.reversedArray().toHex(false)
                deviceChangeListener?.onKeyChange(keyBean)
            }

            /**
             * KeyBean 1#按钮ID
             */
            canFrameAck.objectRef.contentEquals(byteArrayOf(0x60, 0x24)) -> {
                val keyRFID = canFrameAck.getRegister(4)
                val keyBean = keyDockBean.keyList[0x01]
                keyBean.keyRFID = keyRFID.reversedArray().toHex(false)
                deviceChangeListener?.onKeyChange(keyBean)
            }
        }
    }

    /**
     * 解析挂锁坞状态码
     *
     * @param lockDockBean 挂锁坞对象
     * @param canFrameAck 下位机返回的数据
     */
    private fun lockStatusParse(lockDockBean: LockDockBean, canFrameAck: CanFrameAck) {
        // Five locks, IDs 0 to 4, one for each of the low five bits of the status byte.
        if (lockDockBean.lockList.isEmpty()) {
            repeat(0x05) {
                lockDockBean.lockList.add(LockBean().also { lockBean ->
                    lockBean.dockId = lockDockBean.dockId
                    lockBean.connectType = lockDockBean.connectType
                    lockBean.lockId = it
                })
            }
        }
        when {
            /**
             * LockBean存在状态
             */
            canFrameAck.objectRef.contentEquals(byteArrayOf(0x60, 0x10)) -> {
                // Bit n of the first register byte gives lock n's presence, so 0x05 means locks 0
                // and 2 are present. A missing byte reads as 0, which marks every lock absent.
                val status = canFrameAck.getRegister(1).getOrNull(0x00)?.toInt() ?: 0
                for (index in 0 until lockDockBean.lockList.size.coerceAtMost(0x05)) {
                    val lock = lockDockBean.lockList[index]
                    val exists = ((status shr index) and 0x01) == 0x01
                    // As with keys, a lock that becomes present is reported only when its RFID
                    // reply arrives.
                    if (lock.lockExists != exists) {
                        lock.lockExists = exists
                        if (exists) readLockRfid(lock) else {
                            lock.lockRFID = ""
                            deviceChangeListener?.onLockChange(lock)
                        }
                    }
                }
            }

            /**
             * LockBean RFID
             */
            canFrameAck.objectRef.contentEquals(byteArrayOf(0x60, 0x20)) -> {
                val lockRFID = canFrameAck.getRegister(4)
                // The sub-index echoes the lockId that readLockRfid put in the request. It must be
                // 0 to 4 for this lookup, and a missing sub-index selects lock 0.
                val lockBean = lockDockBean.lockList[(canFrameAck.objectSubRef?.toInt() ?: 0x00) - 0x00]
                lockBean.lockRFID = lockRFID.reversedArray().toHex(false)
                deviceChangeListener?.onLockChange(lockBean)
            }
        }
    }

    /**
     * 读取按钮RFID
     *
     * @param keyBean 按钮对象
     */
    private fun readKeyRfid(keyBean: KeyBean) {
        keyDockList.find { it.dockId == keyBean.dockId }?.let {
            val canFrame =
                createReadCanFrame(byteArrayOf(0x60, (0x20 + keyBean.keyId * 4).toByte()), 0x00)
            it.subSession?.write(canFrame.getFrameData())
        }
    }

    /**
     * 读取挂锁RFID
     *
     * @param lockBean 挂锁对象
     */
    private fun readLockRfid(lockBean: LockBean) {
        lockDockList.find { it.dockId == lockBean.dockId }?.let {
            // All locks share object 0x6020. The lock is picked by sub-index, which
            // lockStatusParse reads back from the reply.
            it.subSession?.write(
                createReadCanFrame(
                    byteArrayOf(0x60, 0x20), (0x00 + lockBean.lockId).toByte()
                ).getFrameData()
            )
        }
    }

    /**
     * 解析CAN帧数据
     *
     * @param payload 数据帧数据
     * @return 到CanFrameAck
     */
    private fun parseCanFrameAck(payload: ByteArray): CanFrameAck {
        // Builds the reply object by reflection, so CanFrameAck needs a no-argument constructor.
        // Its @Frame and @Field annotations describe the byte layout.
        val frameAckData = CanFrameAck::class.java.newInstance()
        // 读取类的注解
        val frameAnn = CanFrameAck::class.java.getAnnotation(Frame::class.java)
        // If the class has no @Frame, the frame defaults to little-endian with no checksum.
        val frameEndian = frameAnn?.endian ?: Endian.LITTLE_ENDIAN
        val checkType = frameAnn?.checkSum ?: CheckSumType.NONE

        // 读取字段的注解信息
        val fields = CanFrameAck::class.java.declaredFields
            .mapNotNull { field ->
                field.isAccessible = true // 使字段可访问
                field.getAnnotation(Field::class.java)?.let { annotation ->
                    field to annotation
                }
            }
            .sortedBy { (_, annotation) -> annotation.position } // 按照position排序

        // The expected size is the furthest field end. A field of length -1 runs to the payload's
        // end, so its end always equals payload.size. Fixed fields at 0 (length 4) and 4 (length
        // 4) require exactly 8 bytes.
        val contentSize = fields.maxOfOrNull { (_, annotation) ->
            annotation.position + if (annotation.length == -1) payload.size - annotation.position else annotation.length
        } ?: 0
        // 检查数据大小
        if (payload.size != contentSize) {
            throw FrameAckErrorException("Rsp Size:${payload.size} ,Entity Size:${contentSize} Frame size not correct")
        }

        // 检查校验
        val checkCorrect = when (checkType) {
            CheckSumType.XOR -> Checksums.verifyXor(payload)
            CheckSumType.CRC16 -> Checksums.verifyCrc16ModbusLE(payload)
            // CRC32 byte order follows the frame endian, while CRC16 is always checked as Modbus
            // little-endian.
            CheckSumType.CRC32 -> if (frameEndian == Endian.BIG_ENDIAN) Checksums.verifyCrc32BE(payload) else Checksums.verifyCrc32LE(payload)
            else -> true
        }
        // Size and checksum are both checked before any field is set, so a bad frame throws and no
        // partly filled object comes back.
        if (!checkCorrect) {
            throw FrameAckCheckSumException("Frame check sum not correct")
        }

        for ((field, annotation) in fields) {
            // 将字节数组转换为对应字段的值
            val valueBytes = if (annotation.length == -1) payload.copyOfRange(
                annotation.position, payload.size - when (checkType) {
                    CheckSumType.XOR -> 0x01
                    CheckSumType.CRC16 -> 0x02
                    CheckSumType.CRC32 -> 0x04
                    else -> 0x00
                }
            ) else payload.copyOfRange(annotation.position, annotation.position + annotation.length)
            // The field's endian overrides the frame's unless it is PARENT. Big-endian values are
            // reversed in place, on the copied bytes only.
            if ((if (annotation.endian != Endian.PARENT) annotation.endian else frameEndian) == Endian.BIG_ENDIAN) valueBytes.reverse()
            // One-byte fields are set as a Byte and every other length as a ByteArray, so each
            // annotated field's type must match.
            field.set(frameAckData, if (annotation.length == 0x01) valueBytes[0] else valueBytes)
        }
        return frameAckData
    }

    /**
     * CAN数据监听
     *
     * 设备类型检查阶段，根据应答创建按钮坞或挂锁坞
     *
     * @param sid 会话标识
     * @param payload 读取到的字节数组
     */
    private fun onCanFrame(sid: Int, payload: ByteArray) {
        // Returns null when the payload is not a CAN wire frame. The data and ack then stay null
        // and the type byte falls back to 0xFF, which matches no dock.
        val f = CanWire.tryUnpack(payload)

        if (isDeviceTypeCheck) {
            // Maps a reply ID back to its request ID: 0x583 becomes 0x603, the address scanDevice
            // used for node 3.
            val canId = (f?.id ?: 0x581) - 0x580 + 0x600
            val data = f?.data
            val canFrameAck = data?.let { parseCanFrameAck(it) }
            // The first byte of register 2 gives the device type: 0x00 for a key dock, 0x01 for a
            // lock dock.
            when (canFrameAck?.getRegister(2)?.get(0x00) ?: 0xFF.toByte()) {
                // 处理 KeyDock 设备
                0x00.toByte() -> {
                    val keyDockBean =
                        KeyDockBean().apply {
                            // Keeps the low byte of the CAN ID, so 0x603 becomes dockId 3.
                            dockId = canId.toByte()
                            // Layout comes from the count before this dock is added: 0 docks gives
                            // row 0 col 0, 1 gives row 1 col 1, 2 gives row 1 col 0, 3 gives row 2
                            // col 1.
                            row = (keyDockList.size / 2) + (keyDockList.size % 2)
                            col = keyDockList.size % 2
                            connectType = ConnectType.CAN
                            // The sub-session is routed to this node's CAN ID. Every later reply
                            // from the node is parsed and passed to keyStatusParse with this dock.
                            subSession = client.createSubSession(
                                channel!!,
                                RouteSpec.Can(canId)
                            ) { _, frame ->
                                keyStatusParse(this@apply, parseCanFrameAck(frame))
                            }
                        }
                    keyDockList.add(keyDockBean)
                }
                // 处理 LockDock 设备
                0x01.toByte() -> {
                    val lockDockBean =
                        LockDockBean().apply {
                            dockId = canId.toByte()
                            // Lock docks stack in a single column, with rows counted from 1 in the
                            // order they were found.
                            row = lockDockList.size + 0x01
                            col = 0x00
                            connectType = ConnectType.CAN
                            subSession = client.createSubSession(
                                channel!!,
                                RouteSpec.Can(canId)
                            ) { _, frame ->
                                lockStatusParse(this@apply, parseCanFrameAck(frame))
                            }
                        }
                    lockDockList.add(lockDockBean)
                }

                else -> {}
            }
        }
    }


}
