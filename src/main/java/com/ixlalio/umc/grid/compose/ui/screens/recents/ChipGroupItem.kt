/*
 * Draws one filter chip in a lazy list. It takes the filter at the given index, picks that
 * filter's localized label, and passes the same filter to onItemTap when the chip is tapped.
 */
package com.ixlalio.umc.grid.compose.ui.screens.recents

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.components.SourceChip
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentFilter

class ChipGroupItem(
    private val items: List<RecentFilter>,
    private val onItemTap: (RecentFilter) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // This when has no else branch, so it must name every RecentFilter value, and a new filter
        // needs a label here to compile.
        val label = when (item) {
            RecentFilter.MISSED -> stringResource(R.string.missed_call)
            RecentFilter.INCOMING -> stringResource(R.string.incoming_call)
            RecentFilter.OUTGOING -> stringResource(R.string.outgoing_call)
            RecentFilter.VOICEMAILS -> stringResource(R.string.voicemail)
            RecentFilter.ANALYSES -> stringResource(R.string.summaries)
        }
        SourceChip(
            text = label
        ) {
            onItemTap(item)
        }
    }
}
