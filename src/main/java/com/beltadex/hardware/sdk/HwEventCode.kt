/*
 * Maps each hardware event kind to the integer code the service sends.
 */
package com.beltadex.hardware.sdk

enum class HwEventCode(val code: Int) {
    CONNECTED(0),
    DISCONNECTED(1),
    ERROR(2),
    RECONNECTED(3),
    DATA(100),
    CAPABILITIES(1000),
}
