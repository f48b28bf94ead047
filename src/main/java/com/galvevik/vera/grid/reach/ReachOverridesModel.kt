package com.galvevik.vera.grid.reach

/**
 * A data class to hold Reach override details
 */
data class ReachOverridesModel(
    var callerIdOverride: String = "",
    var callerIdSuppressedOverride: Boolean = false,
    var statusOverrideExpireTime: String = "",
    var statusOverride: String = "",
    var roamingStatus: String = "",
    var meetingStatus: String = ""
)
