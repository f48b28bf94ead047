/*
 * Enumerates presence states, each with display and internal string resources, and maps each state
 * to a theme color for Compose. Every entry uses the same resource for both names, and Offline and
 * Idle use the empty string resource.
 */
package com.ixlalio.umc.swyx.model

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor

enum class SwyxPresenceOption(
    val displayNameResource: Int,
    val internalNameResource: Int
)
{
    Available(
        R.string.coligo_presence_available,
        R.string.coligo_presence_available
    ),
    Away(
        R.string.coligo_presence_appear_away,
        R.string.coligo_presence_appear_away
    ),
    DoNotDisturb(
        R.string.swyx_presence_do_not_disturb,
        R.string.swyx_presence_do_not_disturb
    ),
    Offline(
        R.string.empty,
        R.string.empty
    ),
    Idle(
        R.string.empty,
        R.string.empty
    );

    val color: Color
        @Composable
        get() = when (this) {
            Available -> AppTheme.colors.system.colorSuccess.main.value.toColor()
            Away -> AppTheme.colors.system.colorInfo.yellow.main.value.toColor()
            DoNotDisturb -> AppTheme.colors.system.colorError.main.value.toColor()
            Offline -> AppTheme.colors.neutral.color100.value.toColor()
            // Idle takes no theme color and draws as fully transparent.
            Idle -> Color.Transparent
        }

    fun displayName(context: Context) = context.getString(displayNameResource)

    /**
     * Returns the same text as displayName for every entry, since both resources match.
     */
    fun internalName(context: Context) = context.getString(internalNameResource)
}
