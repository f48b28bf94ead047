/*
 * No-argument action that clears the query by passing an empty string to onQueryChange.
 */
package com.ixlalio.umc.grid.compose.ui.screens.recents

class ClearQueryAction(
    private val onQueryChange: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = onQueryChange("")
}
