/*
 * Draws one row of a lazy list of caller IDs through the fragment's CallerID, marking the row
 * selected when its ID equals the current override.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.galvevik.vera.grid.reach.ReachCallerID
import com.galvevik.vera.grid.reach.ReachOverridesModel

class ItemsIndexedItemContent(
    private val items: List<Any?>,
    private val fragment: ColigoReachCallerIDFragment,
    private val selected: State<ReachOverridesModel>
) {
    @Composable
    fun LazyItemScope.invoke(i: Int) {
        // A null or non-ReachCallerID entry at i makes this cast throw.
        val item = (items[i] as ReachCallerID)
        // Reading selected.value here redraws the row when the override changes.
        fragment.CallerID(item.callerID, false,
            selected.value.callerIdOverride == item.callerID
        )
    }
}
