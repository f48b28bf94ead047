package com.ixlalio.umc.grid.compose.viewmodel.recent

/**
 * Vollstaendiger UI-State des Recents ViewModels.
 */
data class RecentUiState(
    val query: String = "",
    val selectedFilters: Set<RecentFilter> = emptySet(),
    val expandedKey: String? = null,
    /** Key des Eintrags, dessen Anruf-Menue offen ist. */
    val callMenuKey: String? = null,
    val items: List<RecentListItem> = emptyList(),
)
