/*
 * Names the bus a dock is reached through, with NONE as the unset default.
 */
package com.beltadex.hardware.sdk.features

enum class ConnectType {
    NONE,
    RS485,
    CAN,
}
