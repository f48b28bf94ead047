/*
 * Adds a click handler with no ripple or other press indication that navigates the given
 * controller to the server_settings route. It is built with composed, so each modified element
 * keeps its own remembered interaction source.
 */
package com.ixlalio.umc.swyx.activity

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role
import androidx.navigation.NavHostController

internal fun Modifier.navigateClickable(
    enabled: Boolean,
    onClickLabel: String?,
    role: Role?,
    navController: NavHostController
): Modifier = composed {
    clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        enabled = enabled,
        onClickLabel = onClickLabel,
        role = role,
        onClick = {
            navController.navigate("server_settings")
        }
    )
}
