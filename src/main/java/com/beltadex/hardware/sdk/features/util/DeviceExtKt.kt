/*
 * Routes lock and charge commands for locks, keys and their docks to the lock managers held in the
 * shared ISCSLockManager.ISCSLockManagers collection. Each extension reads the receiver's
 * connectType, filters that collection down to CANLockManager or RS485LockManager instances, and
 * hands the receiver to every match. If no manager of the matching kind is registered, nothing is
 * sent and no error is raised, so managers must be added before these calls have any effect. The
 * JvmName lets Java call these as static DeviceExtKt methods that take the receiver as their first
 * argument.
 */
@file:JvmName("DeviceExtKt")

package com.beltadex.hardware.sdk.features.util

import com.beltadex.hardware.sdk.features.ConnectType
import com.beltadex.hardware.sdk.features.entity.KeyBean
import com.beltadex.hardware.sdk.features.entity.KeyDockBean
import com.beltadex.hardware.sdk.features.entity.LockBean
import com.beltadex.hardware.sdk.features.entity.LockDockBean
import com.beltadex.hardware.sdk.features.iscs_lock.ISCSLockManager
import com.beltadex.hardware.sdk.features.iscs_lock.can.CANLockManager
import com.beltadex.hardware.sdk.features.iscs_lock.rs485.RS485LockManager
import java.security.InvalidParameterException

/**
 * Sends an open or close command for a single LockBean, with isOpen passed through unchanged.
 */
fun LockBean.controlLock(isOpen: Boolean) {
    // Only CAN and RS485 are dispatched; any other value falls to the else branch and throws
    // before any manager is contacted. The filter runs at call time, so a manager registered after
    // an earlier call is still reached. Example: with one CANLockManager and two RS485LockManager
    // instances registered, a CAN bean reaches one manager and an RS485 bean reaches both RS485
    // managers.
    when (this.connectType) {
        ConnectType.CAN -> ISCSLockManager.ISCSLockManagers.filterIsInstance<CANLockManager>()
            .forEach {
                it.controlLockBeanLock(this, isOpen)
            }

        ConnectType.RS485 -> ISCSLockManager.ISCSLockManagers.filterIsInstance<RS485LockManager>()
            .forEach {
                it.controlLockBeanLock(this, isOpen)
            }

        else -> throw InvalidParameterException("connectType is null")
    }
}

/**
 * Same dispatch as the LockBean version, but it drives the lock of a KeyBean through
 * controlKeyBeanLock.
 */
fun KeyBean.controlLock(isOpen: Boolean) {
    when (this.connectType) {
        ConnectType.CAN -> ISCSLockManager.ISCSLockManagers.filterIsInstance<CANLockManager>()
            .forEach {
                it.controlKeyBeanLock(this, isOpen)
            }

        ConnectType.RS485 -> ISCSLockManager.ISCSLockManagers.filterIsInstance<RS485LockManager>()
            .forEach {
                it.controlKeyBeanLock(this, isOpen)
            }

        else -> throw InvalidParameterException("connectType is null")
    }
}

/**
 * Acts on the charging of a KeyBean rather than its lock, forwarding isOpen as the charge switch.
 */
fun KeyBean.controlCharge(isOpen: Boolean) {
    when (this.connectType) {
        ConnectType.CAN -> ISCSLockManager.ISCSLockManagers.filterIsInstance<CANLockManager>()
            .forEach {
                it.controlKeyBeanCharge(this, isOpen)
            }

        ConnectType.RS485 -> ISCSLockManager.ISCSLockManagers.filterIsInstance<RS485LockManager>()
            .forEach {
                it.controlKeyBeanCharge(this, isOpen)
            }

        else -> throw InvalidParameterException("connectType is null")
    }
}

/**
 * Commands the LockDockBean as a whole; the overload below limits the command to the given lock
 * ids.
 */
fun LockDockBean.controlLock(isOpen: Boolean) {
    when (this.connectType) {
        ConnectType.CAN -> ISCSLockManager.ISCSLockManagers.filterIsInstance<CANLockManager>()
            .forEach {
                it.controlLockDockBeanLock(this, isOpen)
            }

        ConnectType.RS485 -> ISCSLockManager.ISCSLockManagers.filterIsInstance<RS485LockManager>()
            .forEach {
                it.controlLockDockBeanLock(this, isOpen)
            }

        else -> throw InvalidParameterException("connectType is null")
    }
}

/**
 * lockIds is forwarded as given to each manager, so how an empty or duplicate list is handled is
 * decided by controlLockDockBeanLockByLockIds.
 */
fun LockDockBean.controlLock(isOpen: Boolean, lockIds: List<Int>) {
    when (this.connectType) {
        ConnectType.CAN -> ISCSLockManager.ISCSLockManagers.filterIsInstance<CANLockManager>()
            .forEach {
                it.controlLockDockBeanLockByLockIds(this, isOpen, lockIds)
            }

        ConnectType.RS485 -> ISCSLockManager.ISCSLockManagers.filterIsInstance<RS485LockManager>()
            .forEach {
                it.controlLockDockBeanLockByLockIds(this, isOpen, lockIds)
            }

        else -> throw InvalidParameterException("connectType is null")
    }
}

/**
 * Issues a dock-wide lock command for a KeyDockBean, with no key ids given.
 */
fun KeyDockBean.controlLock(isOpen: Boolean) {
    when (this.connectType) {
        ConnectType.CAN -> ISCSLockManager.ISCSLockManagers.filterIsInstance<CANLockManager>()
            .forEach {
                it.controlKeyDockBeanLock(this, isOpen)
            }

        ConnectType.RS485 -> ISCSLockManager.ISCSLockManagers.filterIsInstance<RS485LockManager>()
            .forEach {
                it.controlKeyDockBeanLock(this, isOpen)
            }

        else -> throw InvalidParameterException("connectType is null")
    }
}

/**
 * Like controlLock, but limited to the key slots in keyIds, which are forwarded unchanged.
 */
fun KeyDockBean.controlLockByKeyIds(isOpen: Boolean, keyIds: List<Int>) {
    when (this.connectType) {
        ConnectType.CAN -> ISCSLockManager.ISCSLockManagers.filterIsInstance<CANLockManager>()
            .forEach {
                it.controlKeyDockBeanLockByKeyIds(this, isOpen, keyIds)
            }

        ConnectType.RS485 -> ISCSLockManager.ISCSLockManagers.filterIsInstance<RS485LockManager>()
            .forEach {
                it.controlKeyDockBeanLockByKeyIds(this, isOpen, keyIds)
            }

        else -> throw InvalidParameterException("connectType is null")
    }
}

/**
 * Switches charging for the KeyDockBean as a whole.
 */
fun KeyDockBean.controlCharge(isOpen: Boolean) {
    when (this.connectType) {
        ConnectType.CAN -> ISCSLockManager.ISCSLockManagers.filterIsInstance<CANLockManager>()
            .forEach {
                it.controlKeyDockBeanCharge(this, isOpen)
            }

        ConnectType.RS485 -> ISCSLockManager.ISCSLockManagers.filterIsInstance<RS485LockManager>()
            .forEach {
                it.controlKeyDockBeanCharge(this, isOpen)
            }

        else -> throw InvalidParameterException("connectType is null")
    }
}

/**
 * Charging counterpart of controlLockByKeyIds: only the listed keyIds are passed, in their
 * original order.
 */
fun KeyDockBean.controlChargeByKeyIds(isOpen: Boolean, keyIds: List<Int>) {
    when (this.connectType) {
        ConnectType.CAN -> ISCSLockManager.ISCSLockManagers.filterIsInstance<CANLockManager>()
            .forEach {
                it.controlKeyDockBeanChargeByKeyIds(this, isOpen, keyIds)
            }

        ConnectType.RS485 -> ISCSLockManager.ISCSLockManagers.filterIsInstance<RS485LockManager>()
            .forEach {
                it.controlKeyDockBeanChargeByKeyIds(this, isOpen, keyIds)
            }

        else -> throw InvalidParameterException("connectType is null")
    }
}
