package com.ixlalio.umc.grid.compose.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel

import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.ui.theme.helper.RTBUtil
import com.ixlalio.umc.grid.compose.ui.theme.repository.LabelsRepository
import com.ixlalio.umc.grid.compose.ui.theme.repository.PictogramsRepository
import com.ixlalio.umc.grid.compose.ui.theme.repository.ThemeRepository

/**
 * Manages the RTB enable/disable flow of the hidden settings.
 *
 * Enabling RTB (single action):
 *   1. Load the bundled base theme and activate the "swyx" brand's design key.
 *   2. Load pictograms from raw resource (bundled fallback while sync runs).
 *   3. Load labels from raw resource (bundled fallback while sync runs).
 *   4. Start RTB sync for theme, pictograms, and labels.
 *
 * Disabling RTB (single action):
 *   1. Clear theme sync metadata.
 *   2. Clear labels sync metadata.
 *   3. Reload base theme from bundled resource.
 *   4. Load pictograms from raw resource.
 *   5. Load labels from raw resource.
 */
class HiddenSettingsViewModel : ViewModel() {

    /**
     * Enable RTB for the given account.
     */
    fun onEnableRtb(appContext: Context, accountId: Int, isDarkMode: Boolean) {
        // Stored before any load or sync below, so the account id is already set by the time they
        // run.
        RTBUtil.setRTBAccountId(accountId)

        // The brand is always looked up as "swyx", whatever build is running. The design key then
        // differs only by light or dark mode.
        val nextBrand = Brand.findBrandByBuildName("swyx")
        val newKey = nextBrand.designKeyName(isDarkMode)

        // 1. Load base theme and activate the brand's design key
        ThemeRepository.load(appContext, R.raw.values_4_9_3)
        // Set after the load, so the active key is chosen against the base theme that was just
        // loaded.
        ThemeRepository.setActiveThemeKey(newKey)

        // 2+3. Load pictograms + labels from raw resources (fallback while sync runs)
        PictogramsRepository.load(appContext, nextBrand.pictogramsRawRes)
        // The bundled pictograms and labels are loaded before the syncs start, so the UI has
        // values while the syncs are still pending.
        LabelsRepository.load(appContext, R.raw.labels)

        // 4. RTB sync
        val themeVars = setOf(
            "color-brand-500", "color-brand-600",
            "color-accent-500", "color-neutral-500"
        )
        // Theme
        ThemeRepository.syncVariablesIfNeeded(appContext, accountId, isDarkMode, true, themeVars)
        // Pictograms
        ThemeRepository.syncPictogramsIfNeeded(appContext, accountId, true)
        // Labels
        LabelsRepository.syncLabelsIfNeeded(appContext, accountId, true)
    }

    /**
     * Disable RTB by clearing all RTB metadata and reloading bundled resources.
     */
    fun onDisableRtb(appContext: Context, isDarkMode: Boolean) {
        // This uses the same brand and key as enabling, so disabling returns the screen to the
        // same bundled theme, pictograms and labels.
        val nextBrand = Brand.findBrandByBuildName("swyx")
        val newKey = nextBrand.designKeyName(isDarkMode)

        // 1. Clear theme sync metadata
        ThemeRepository.clearSyncMetadata(appContext)

        // 2. Clear label sync metadata
        LabelsRepository.clearSyncMetadata(appContext)

        // 3. Reload base theme from bundled resource
        ThemeRepository.load(appContext, R.raw.values_4_9_3)
        // The key is applied after the reload, as in onEnableRtb.
        ThemeRepository.setActiveThemeKey(newKey)

        // 4. Load pictograms from bundled resource
        PictogramsRepository.load(appContext, nextBrand.pictogramsRawRes)

        // 5. Load labels from bundled resource
        LabelsRepository.load(appContext, R.raw.labels)
    }
}
