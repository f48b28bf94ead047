package com.ixlalio.umc.grid.compose.data.local.entity

/**
 * One row of the app permissions and usage settings: title and description are string resources,
 * args fill the description's placeholders, onClick opens the system setting that changes it.
 */
data class SettingsAppControlItem(
    val title: Int,
    val description: Int,
    val args: List<Any> = emptyList(),
    val isEssential: Boolean,
    val isEnabled: Boolean,
    val onClick: () -> Unit,
)
