/*
 * Reads reach overrides from the grid and derives the caller ID on the caller's dispatcher, then
 * publishes both on the main thread.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.Grid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MyProfileViewModel.refreshCallerId(grid: Grid) {
    val overrides = grid.reachManager.overrides
    val callerId = getCallerId(overrides)
    withContext(Dispatchers.Main) {
        postCallerId(overrides, callerId)
    }
}
