package com.ixlalio.umc.settings.fragment

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.galvevik.vera.swyx.SwyxUserProfileManager
import com.ixlalio.umc.helper.FlavorHelper
import com.ixlalio.umca.App
import java.util.concurrent.CancellationException

/**
 * Whether chat notification settings are available.
 *
 * - non-Swyx flavors count as having chat without a profile lookup
 * - on Swyx flavors, chat is available while the user profile reports `messagingSystem == 1`;
 *   an `Exception` thrown by [SwyxUserProfileManager.getUserProfile] is swallowed (treated as no chat)
 * - smartMobile is excluded
 */
@Composable
fun chatNotificationsAvailable(): Boolean {
    // Non-Swyx flavors start and stay true; Swyx flavors start false until a profile arrives, and
    // a null profile also gives false.
    val hasChat by produceState(initialValue = !FlavorHelper.isSwyxFlavor()) {
        if (FlavorHelper.isSwyxFlavor()) {
            try {
                SwyxUserProfileManager.getUserProfile(App.appContext)
                    .collect { profile ->
                        value = profile?.messagingSystem == 1
                    }
            } catch (e: CancellationException) {
                // Rethrown so leaving composition still cancels the profile collection instead of
                // being swallowed below.
                throw e
            } catch (_: Exception) {
                // Swallowed: a failed lookup keeps the current value.
            }
        }
    }
    // smartMobile hides chat settings even when the profile reports chat.
    return hasChat && !FlavorHelper.isSmartMobileApp()
}
