package com.ixlalio.umc.grid.compose.viewmodel

/** Replace existing voicemail rows with the enriched list. */
class VoicemailListMerge(
    private val model: RecentViewModel,
    private val enriched: List<VoicemailUiColigo>
) {
    fun run(): Boolean? {
        // If the list is null, both steps do nothing and null is returned.
        model.list.value?.removeAll { it is VoicemailUiColigo }
        return model.list.value?.addAll(enriched)
    }
}
