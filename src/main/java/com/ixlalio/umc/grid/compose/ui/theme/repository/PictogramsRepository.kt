/*
 * Keeps two maps from pictogram key to SVG text, one for the light theme and one for the dark
 * theme. They are filled from a raw JSON resource, from an already parsed PictogramsData, or from
 * merged overrides. Each change bumps a Compose state counter, so composables that read version
 * recompose and look SVGs up again. getSvg falls back to the other theme's entry when the
 * requested theme lacks the key.
 */
package com.ixlalio.umc.grid.compose.ui.theme.repository

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.ixlalio.umc.grid.compose.ui.theme.data.PictogramsData
import kotlinx.serialization.json.Json

object PictogramsRepository {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private var cachedLight: Map<String, String> = emptyMap()
    private var cachedDark: Map<String, String> = emptyMap()

    // Incremented whenever the pictogram cache changes, so observers can react to updates.
    private val _version: MutableState<Int> = mutableStateOf(0)

    val version: State<Int>
        get() = _version

    fun load(context: Context, rawResId: Int) {
        val raw = context.resources.openRawResource(rawResId).bufferedReader().use { it.readText() }
        val clean = raw.removePrefix("\uFEFF")
        val data = json.decodeFromString(PictogramsData.serializer(), clean)
        cachedLight = data.light
        cachedDark = data.dark
        _version.value = _version.value + 1
    }

    fun getSvg(key: String, isDarkMode: Boolean): String? {
        return if (isDarkMode) {
            cachedDark[key] ?: cachedLight[key]
        } else {
            cachedLight[key] ?: cachedDark[key]
        }
    }

    fun getLightSvg(key: String): String? = cachedLight[key]
    fun getDarkSvg(key: String): String? = cachedDark[key]

    fun applyOverrides(lightOverrides: Map<String, String>, darkOverrides: Map<String, String>) {
        var changed = false
        if (lightOverrides.isNotEmpty()) {
            // Overrides win when a key is in both maps. A new map is assigned instead of mutating
            // the old one. version rises at most once per call even when both maps change, and
            // empty inputs leave it untouched.
            cachedLight = cachedLight.toMutableMap().apply { putAll(lightOverrides) }
            changed = true
        }
        if (darkOverrides.isNotEmpty()) {
            cachedDark = cachedDark.toMutableMap().apply { putAll(darkOverrides) }
            changed = true
        }
        if (changed) _version.value = _version.value + 1
    }

    fun replaceAll(parsed: PictogramsData) {
        cachedLight = parsed.light
        cachedDark = parsed.dark
        _version.value = _version.value + 1
    }
}
