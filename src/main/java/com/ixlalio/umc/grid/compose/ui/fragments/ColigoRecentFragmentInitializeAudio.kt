/*
 * Initializes the audio manager provider, logging an error instead of crashing on
 * IllegalStateException; other exceptions still propagate.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.ixlalio.umc.audio.AudioManagerProvider
import com.ixlalio.umc.utils.common.Logger

internal fun ColigoRecentFragment.initializeAudio() {
	try {
		AudioManagerProvider.initialize()
	} catch (e: IllegalStateException) {
		Logger.e("Could not initialize audio manager")
	}
}
