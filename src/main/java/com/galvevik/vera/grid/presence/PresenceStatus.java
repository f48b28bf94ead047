package com.galvevik.vera.grid.presence;

/**
 * Presence values are plain strings rather than an enum, so compare them with equals.
 */
public class PresenceStatus {
    /// <summary>Busy (do not disturb)</summary>
    public static final String BUSY = "busy";

    /// <summary>Away from desk or phone</summary>
    public static final String AWAY = "away";

    /// <summary>Offline</summary>
    public static final String OFFLINE = "offline";

    /// <summary>Available</summary>
    public static final String ONLINE = "online";

    public static final String ON_DEVICE = "on-device";
}
