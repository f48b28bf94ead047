package com.ixlalio.umc.grid.compose.ui.theme

import com.galvevik.vera.utils.common.preferences.DataStoreManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists and exposes a [ColourMode] selected by the user.
 *
 * Usage:
 * ```kotlin
 * // Change mode
 * ColourModeManager.setColourMode(ColourMode.AUTOMATIC)
 *
 * // Observe / resolve
 * val mode by ColourModeManager.colourMode.collectAsState()
 * ```
 */
object ColourModeManager {

    private const val COLOUR_MODE_KEY = "COLOUR_MODE_KEY"

    /**
     * Read synchronously once, when the object is first touched, so the initial value is whatever
     * was stored at that moment.
     */
    private val _colourMode = MutableStateFlow(loadColourMode())

    /** Observable stream of the current [ColourMode]. */
    val colourMode: StateFlow<ColourMode> = _colourMode.asStateFlow()

    // ─── Internal helpers ─────────────────────────────────────────────────────

    private fun loadColourMode(): ColourMode {
        val storedName = DataStoreManager.getStringSync(
            key = COLOUR_MODE_KEY,
            default = ColourMode.AUTOMATIC.name,
        )
        // A stored name that matches no constant falls back to AUTOMATIC instead of throwing.
        return runCatching { ColourMode.valueOf(storedName) }
            .getOrDefault(ColourMode.AUTOMATIC)
    }

    // ─── Public API ───────────────────────────────────────────────────────────

    fun setColourMode(mode: ColourMode) {
        // The store is written before the flow changes, so collectors are notified only after the
        // new mode is saved.
        DataStoreManager.putStringSync(key = COLOUR_MODE_KEY, value = mode.name)
        _colourMode.value = mode
    }
}
