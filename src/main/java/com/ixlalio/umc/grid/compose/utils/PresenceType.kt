package com.ixlalio.umc.grid.compose.utils

/**
 * Represents the availability/presence state of a user.
 */
enum class PresenceType {

    /**
     * The user is currently online and active.
     */
    ONLINE,

    /**
     * The user is offline.
     */
    OFFLINE,

    /**
     * The user is present on a device.
     */
    ON_DEVICE,

    /**
     * The user is busy.
     */
    BUSY,

    /**
     * The user is away.
     */
    AWAY,

    /**
     * The user's presence state is unknown.
     */
    UNKNOWN
}
