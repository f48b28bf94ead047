/*
 * Counts taps in shared Compose state and navigates to the hidden settings screen only on the
 * seventh tap.
 */
package com.ixlalio.umc.settings.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.galvevik.vera.R

internal class SettingsAboutEasterEggAction(private val navController: NavController?, private val tapCount: MutableState<Int>) : Function0<Unit> {
	override operator fun invoke() {
		tapCount.value++
		if (tapCount.value == 7) {
			navController?.navigate(R.id.action_fragment_settings_about_to_coligoHiddenSettingsFragment)
		}
	}
}
