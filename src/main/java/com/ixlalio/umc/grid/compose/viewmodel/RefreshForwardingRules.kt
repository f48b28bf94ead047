/*
 * Copies the grid's forwarding rules into a list on the caller's dispatcher, then swaps them into
 * the view model on the main thread.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.Grid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MyProfileViewModel.refreshForwardingRules(grid: Grid) {
    val list = grid.reachManager.forwards.toList()
    withContext(Dispatchers.Main) {
        replaceForwards(list)
    }
}
