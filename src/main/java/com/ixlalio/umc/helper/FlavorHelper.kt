/*
 * Reports which product variant is running, mostly from the build flavor string and, for the smart
 * mobile case, also from the current settings.
 */
package com.ixlalio.umc.helper

import com.galvevik.vera.grid.settings.SettingsStateProvider
import com.ixlalio.umca.BuildConfig

object FlavorHelper {

    fun isSwyxFlavor(): Boolean {
        // Case-insensitive, so "SWYX" also counts.
        return BuildConfig.FLAVOR_api.equals("swyx", ignoreCase = true)
    }

    fun isSmartMobileApp() : Boolean{
        // Either source is enough; missing settings leave only the flavor-name check.
        return SettingsStateProvider.INSTANCE.settings?.isSmartMobileApp == true || BuildConfig.FLAVOR_api.contains("smart", ignoreCase = true)
    }

    fun isNeutralFlavor(): Boolean {
        return BuildConfig.FLAVOR_api.contains("neutral", ignoreCase = true)
    }

    fun isGridBackendApp(): Boolean {
        return false
    }
}
