package com.ixlalio.umc.grid.compose.ui.picker

import androidx.compose.runtime.Composable
import com.ixlalio.umc.grid.compose.ui.components.AvatarWithPresence

/**
 * Shared avatar content, created once, with the presence indicator always hidden.
 */
internal val lambda499035008: @Composable () -> kotlin.Unit = {
    AvatarWithPresence("", showPresence = false)
}

// Intentionally renders nothing.
internal val lambda1795489922: @Composable () -> kotlin.Unit = {
}
