package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem

/**
 * Derives the SHOMI-filtered snapshot from a raw unfiltered list.
 *
 * - `shomiFilter = true`  → calls with `nonUserExtensionData.isShomi() == true`
 * - `shomiFilter = false` → calls with both transcription and call recording available
 */
internal class ShomiFilterTransform(private val viewModel: DataViewModel) {
    operator fun invoke(
        items: List<RecentListItem>,
        shomiFilter: Boolean,
    ): List<RecentListItem> {
        // Only CallLogItem entries survive; every other item type is discarded before separators
        // are inserted.
        val filtered = items
            .filterIsInstance<RecentListItem.CallLogItem>()
            .filter { item ->
                if (shomiFilter) {
                    // A null nonUserExtensionData counts as not SHOMI, so such calls are dropped.
                    item.model.nonUserExtensionData?.isShomi == true
                } else {
                    // Both flags must be true; a call with only a recording is excluded.
                    item.model.isTranscriptionAvailable && item.model.isCallRecordingAvailable
                }
            }
        return viewModel.insertDateSeparators(filtered)
    }
}
