package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.voicemail.model.VoicemailResponse

/** Loads the voicemail list from the repository. */
class VoicemailsLoader(private val model: RecentViewModel) {

    /**
     * Runs on the caller's thread, with no dispatcher switch here.
     */
    fun load(): ArrayList<VoicemailResponse> {
        return model.repo.voicemails ?: ArrayList()
    }
}
