/*
 * Defines the shared base for managers that drive lock docks and key docks, and a factory that
 * builds one per transport. initManager picks the RS485 or CAN subclass, supplies a default
 * transport URI when none is given, and records the new manager in a shared list. Subclasses
 * implement init and the control operations, while the base keeps the listeners, the coroutine
 * scope, the hardware client and channel, and the two dock lists they work on. release() tears all
 * of this down and drops the manager from the list.
 */
package com.beltadex.hardware.sdk.features.iscs_lock

import android.content.Context
import com.beltadex.hardware.IHardwareChannel
import com.beltadex.hardware.sdk.HardwareClient
import com.beltadex.hardware.sdk.HwEventCode
import com.beltadex.hardware.sdk.features.ConnectType
import com.beltadex.hardware.sdk.features.entity.KeyBean
import com.beltadex.hardware.sdk.features.entity.KeyDockBean
import com.beltadex.hardware.sdk.features.entity.LockBean
import com.beltadex.hardware.sdk.features.entity.LockDockBean
import com.beltadex.hardware.sdk.features.iscs_lock.can.CANLockManager
import com.beltadex.hardware.sdk.features.iscs_lock.rs485.RS485LockManager
import java.net.SocketException
import java.security.InvalidParameterException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

abstract class ISCSLockManager {
    interface InitListener {
        fun onStatus(event: HwEventCode?)
        fun onComplete()

        fun onError(msg: String)
    }

    interface DeviceChangeListener {
        fun onLockChange(lockBean: LockBean)

        fun onKeyChange(keyBean: KeyBean)
    }

    /**
     * Anyone can read this, but only this class and its subclasses can assign it.
     */
    var initListener: InitListener? = null
        protected set
    protected var deviceChangeListener: DeviceChangeListener? = null
    /**
     * The scope is backed by a plain Job rather than a SupervisorJob, so one failing child
     * coroutine cancels the whole scope. release() cancels it for good, and it is never recreated.
     */
    protected val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + Job())
    /**
     * Because this is lateinit and release() reads it, calling release() before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var client: HardwareClient
        protected set
    protected var channel: IHardwareChannel? = null

    /**
     * Callers get the live lists, so they see changes in place and not a snapshot.
     */
    val keyDockList: MutableList<KeyDockBean> = mutableListOf()
    val lockDockList: MutableList<LockDockBean> = mutableListOf()

    // Scan tracking: active scan count, last scan ack time and quiet period
    protected val inScanCounter = AtomicInteger(0)
    protected var lastScanAckTs = 0L
    protected val scanQuietMs = 400L

    abstract fun init(onInitListener: InitListener): ISCSLockManager

    /**
     * Replaces any earlier listener and returns this, so calls can be chained the way init()
     * allows.
     */
    fun setOnDeviceChangeListener(onDeviceChangeListener: DeviceChangeListener): ISCSLockManager {
        this.deviceChangeListener = onDeviceChangeListener
        return this
    }

    /**
     * Order: detach sub-sessions, close the channel, unbind the client, cancel the scope, empty
     * the dock lists, then leave getISCSLockManagers().
     */
    fun release() {
        lockDockList.forEach { it.subSession = null }
        keyDockList.forEach { it.subSession = null }
        // runCatching keeps a failing close from stopping the unbind, cancel and cleanup steps
        // that follow it.
        runCatching { channel?.close() }
        client.unbind()
        scope.cancel()
        lockDockList.clear()
        keyDockList.clear()
        ISCSLockManagers.remove(this)
    }

    protected var isDeviceTypeCheck = true

    /**
     * Runs [connect]. A refused bind (BindException) or an unopened channel (ConnectException)
     * reaches onError with its message, and the result is then false.
     */
    protected suspend fun connected(connect: suspend () -> Unit): Boolean = try {
        connect()
        true
    } catch (e: SocketException) {
        initListener?.onError(e.message ?: e.toString())
        false
    }

    abstract fun controlLockBeanLock(lockBean: LockBean, isOpen: Boolean)

    abstract fun controlKeyBeanLock(keyBean: KeyBean, isOpen: Boolean)

    abstract fun controlKeyBeanCharge(keyBean: KeyBean, isOpen: Boolean)

    abstract fun controlLockDockBeanLock(lockDockBean: LockDockBean, isOpen: Boolean)

    abstract fun controlLockDockBeanLockByLockIds(lockDockBean: LockDockBean, isOpen: Boolean, lockIds: List<Int>)

    abstract fun controlKeyDockBeanLock(keyDockBean: KeyDockBean, isOpen: Boolean)

    abstract fun controlKeyDockBeanLockByKeyIds(keyDockBean: KeyDockBean, isOpen: Boolean, keyIds: List<Int>)

    abstract fun controlKeyDockBeanCharge(keyDockBean: KeyDockBean, isOpen: Boolean)

    abstract fun controlKeyDockBeanChargeByKeyIds(keyDockBean: KeyDockBean, isOpen: Boolean, keyIds: List<Int>)

    companion object {
        // Every manager made by initManager is appended here until its release().
        @JvmField
        val ISCSLockManagers: MutableList<ISCSLockManager> = mutableListOf()

        @JvmStatic
        fun initManager(context: Context, connectType: ConnectType, transportUri: String = ""): ISCSLockManager {
            // For example, initManager(context, ConnectType.CAN) with no URI builds a
            // CANLockManager on the default CAN URI below and appends it to the list, while
            // ConnectType.NONE reaches else and throws.
            return when (connectType) {
                ConnectType.RS485 -> {
                    val uri = transportUri.ifEmpty {
                        "serial://?dev=/dev/ttyS4&baud=115200&data_bits=8&stop_bits=1&parity=N"
                    }
                    RS485LockManager(context, uri)
                        .also(ISCSLockManagers::add)
                }

                ConnectType.CAN -> {
                    val uri = transportUri.ifEmpty {
                        "can://?iface=can0&can.auto_config=true&can.bitrate=1000000&can.envelope=true"
                    }
                    CANLockManager(context, uri)
                        .also(ISCSLockManagers::add)
                }

                else -> throw InvalidParameterException("connectType is invalid")
            }
        }

        // Returns the registry itself and not a copy, so changes made through it alter the shared
        // list.
        @JvmStatic
        fun getISCSLockManagers(): MutableList<ISCSLockManager> = ISCSLockManagers
    }
}
