/*
 * Holds the mutable state of one lock: its dock, bus, id, RFID text and presence flag; toString
 * leaves out connectType.
 */
package com.beltadex.hardware.sdk.features.entity

import com.beltadex.hardware.sdk.features.ConnectType

class LockBean {
    var dockId: Byte = -1
    var connectType: ConnectType = ConnectType.NONE

    var lockId: Int = -1
    var lockRFID: String = ""
    var lockExists: Boolean = false

    var newHardware: Boolean = true

    override fun toString(): String =
        "LockBean(dockId=$dockId, lockId=$lockId, lockRFID=$lockRFID, lockExists=$lockExists, newHardware=$newHardware)"
}
