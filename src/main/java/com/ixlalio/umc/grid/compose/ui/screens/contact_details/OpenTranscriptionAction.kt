/*
 * Opens the transcription screen for a voicemail only when its hasTranscript flag is exactly 1 and
 * it has an id; otherwise the call does nothing.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import androidx.navigation.NavController

import com.galvevik.vera.grid.portal.model.PortalVoicemailMessage

internal class OpenTranscriptionAction(
        private val voicemail: PortalVoicemailMessage,
        private val navController: NavController): () -> Unit {
    override fun invoke() {
        if(voicemail.hasTranscript == 1) {
            voicemail.id?.let {
                navigateToTranscription(id = it, navController = navController)
            }
        }
    }
}
