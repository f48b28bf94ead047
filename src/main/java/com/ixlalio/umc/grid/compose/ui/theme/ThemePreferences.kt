/*
 * Stores the user's ThemeMode in private SharedPreferences and mirrors it in a Compose
 * MutableState, so composables reading themeMode recompose on change. The cache stays null until
 * initialize or getThemeMode loads it. setThemeMode writes storage and cache together, and
 * resolveDarkTheme turns a mode into a dark-or-light flag.
 */
package com.ixlalio.umc.grid.compose.ui.theme

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

object ThemePreferences {

    private const val PREFS_NAME = "theme_preferences"
    private const val KEY_THEME_MODE = "theme_mode"

    /**
     * Null means not yet loaded from disk, which is distinct from a stored SYSTEM.
     */
    private val _themeMode: MutableState<ThemeMode?> = mutableStateOf<ThemeMode?>(null)

    val themeMode: State<ThemeMode?>
        get() = _themeMode

    /**
     * Only the first load reads disk, and later calls keep the cached value.
     */
    fun initialize(context: Context) {
        if (_themeMode.value == null) {
            _themeMode.value = readThemeMode(context)
        }
    }

    fun getThemeMode(context: Context): ThemeMode {
        return _themeMode.value ?: readThemeMode(context).also {
            _themeMode.value = it
        }
    }

    /**
     * apply() persists asynchronously, but the state updates immediately, so readers see the new
     * mode at once.
     */
    fun setThemeMode(context: Context, themeMode: ThemeMode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_THEME_MODE, themeMode.name)
            .apply()

        _themeMode.value = themeMode
    }

    private fun readThemeMode(context: Context): ThemeMode {
        val sharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val storedValue =
            sharedPreferences.getString(KEY_THEME_MODE, ThemeMode.SYSTEM.name)

        // A missing key yields SYSTEM, and an unrecognised stored name such as "AUTO" makes
        // valueOf throw, which also falls back to SYSTEM.
        return runCatching {
            ThemeMode.valueOf(storedValue ?: ThemeMode.SYSTEM.name)
        }.getOrDefault(ThemeMode.SYSTEM)
    }

    fun resolveDarkTheme(context: Context, themeMode: ThemeMode): Boolean {
        return when (themeMode) {
            ThemeMode.LIGHT -> false
            ThemeMode.DARK -> true
            ThemeMode.SYSTEM -> {
                // The mask keeps only the night bits, so UI_MODE_NIGHT_NO or UNDEFINED resolve to
                // light.
                val nightMode =
                    context.resources.configuration.uiMode and
                            Configuration.UI_MODE_NIGHT_MASK

                nightMode == Configuration.UI_MODE_NIGHT_YES
            }
        }
    }
}
