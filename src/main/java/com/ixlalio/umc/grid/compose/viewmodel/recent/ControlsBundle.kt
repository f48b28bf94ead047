package com.ixlalio.umc.grid.compose.viewmodel.recent

/** Search query, active filters and the keys of the expanded item and open call menu. */
internal data class ControlsBundle(
    val query: String,
    val filters: Set<RecentFilter>,
    val expandedKey: String?,
    val callMenuKey: String?
)
