package com.galvevik.vera.grid.presence;

/**
 * Activity values are plain strings, so compare them with equals.
 */
public class PresenceActivityStatus {

    /// <summary>In a meeting, lunch, etc.</summary>
    public static final String IN_MEETING = "in-meeting";

    /// <summary>No activity data</summary>
    public static final String NONE = "none";
}
