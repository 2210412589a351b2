/*
 * Describes one key dock by id, row and column, bus, an optional sub-session and a mutable list of
 * its keys; toString prints every field.
 */
package com.beltadex.hardware.sdk.features.entity

import com.beltadex.hardware.sdk.features.ConnectType
import com.beltadex.hardware.sdk.subsession.SubSession

class KeyDockBean {
    var dockId: Byte = -1
    var row: Int = 0
    var col: Int = 0
    var connectType: ConnectType = ConnectType.NONE
    var subSession: SubSession? = null
    var keyList: MutableList<KeyBean> = mutableListOf()

    override fun toString(): String =
        "KeyDockBean(dockId=$dockId, row=$row, col=$col, connectType=$connectType, subSession=$subSession, keyList=$keyList)"
}
