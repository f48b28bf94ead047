/*
 * Maps each presence state to a color from the current AppTheme, so the getter must run inside a
 * composable. UNKNOWN has no theme color and is transparent.
 */
@file:JvmName("PresenceTypeKt")

package com.ixlalio.umc.grid.compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme

val PresenceType.color: Color
    @Composable
    get() = when (this) {
        // Theme values are strings parsed by toColor, so a malformed one shows as
        // Color.Unspecified.
        PresenceType.ONLINE -> AppTheme.colors.system.colorSuccess.main.value.toColor()
        PresenceType.OFFLINE -> AppTheme.colors.neutral.color100.value.toColor()
        PresenceType.ON_DEVICE -> AppTheme.colors.system.colorInfo.cobalt.main.value.toColor()
        PresenceType.BUSY -> AppTheme.colors.system.colorError.main.value.toColor()
        PresenceType.AWAY -> AppTheme.colors.system.colorInfo.yellow.main.value.toColor()
        PresenceType.UNKNOWN -> Color.Transparent
    }
