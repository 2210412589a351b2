/*
 * Holds the mutable state of one key slot: the dock and bus it belongs to, its ids and its
 * reported status; toString leaves out connectType.
 */
package com.beltadex.hardware.sdk.features.entity

import com.beltadex.hardware.sdk.features.ConnectType

class KeyBean {
    var dockId: Byte = -1
    var connectType: ConnectType = ConnectType.NONE

    /**
     * Ids start at -1 until they are assigned.
     */
    var keyId: Int = -1
    var keyRFID: String = ""
    var keyMac: String? = null
    var keyExists: Boolean = false
    var keyCharge: Boolean = false
    var keyPower: Int = 0

    var newHardware: Boolean = true

    override fun toString(): String =
        "KeyBean(dockId=$dockId, keyId=$keyId, keyRFID=$keyRFID, keyMac=$keyMac, keyExists=$keyExists, keyCharge=$keyCharge, keyPower=$keyPower, newHardware=$newHardware)"
}
