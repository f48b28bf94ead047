/*
 * Packs the query text, the active filter set, and two item keys into one controls bundle,
 * strictly by argument position.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.grid.compose.viewmodel.recent.ControlsBundle
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentFilter

private class ControlsBundleAssembler {
    suspend operator fun invoke(
        first: String,
        second: Set<RecentFilter>,
        third: String,
        fourth: String
    ): ControlsBundle {
        // Three arguments are Strings, so passing the expanded and call menu keys in swapped order
        // still compiles.
        return ControlsBundle(
            query = first,
            filters = second,
            expandedKey = third,
            callMenuKey = fourth
        )
    }
}
