/*
 * Holds two reusable composable lambdas: one calls AvatarWithPresence with showPresence false, the
 * other is an empty content slot.
 */
package com.ixlalio.umc.grid.compose.ui.picker

import androidx.compose.runtime.Composable
import com.ixlalio.umc.grid.compose.ui.components.AvatarWithPresence

internal val hiddenPresenceAvatar: @Composable () -> kotlin.Unit = {
    AvatarWithPresence("", showPresence = false)
}

// Intentionally renders nothing.
internal val emptyContent: @Composable () -> kotlin.Unit = {
}
