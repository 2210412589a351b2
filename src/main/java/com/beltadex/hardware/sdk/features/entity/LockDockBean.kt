/*
 * Describes one lock dock by id, row and column, bus, an optional sub-session and a mutable list
 * of its locks; ISCSLockManager.release() sets subSession to null.
 */
package com.beltadex.hardware.sdk.features.entity

import com.beltadex.hardware.sdk.features.ConnectType
import com.beltadex.hardware.sdk.subsession.SubSession

class LockDockBean {
    var dockId: Byte = -1
    var row: Int = 0
    var col: Int = 0
    var connectType: ConnectType = ConnectType.NONE
    var subSession: SubSession? = null
    var lockList: MutableList<LockBean> = mutableListOf()

    override fun toString(): String =
        "LockDockBean(dockId=$dockId, row=$row, col=$col, connectType=$connectType, subSession=$subSession, lockList=$lockList)"
}
