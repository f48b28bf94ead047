/*
 * Draws the empty-state button label as centred text in the theme's button typography.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umca.compose.theme.typography

@Composable
internal fun RowScope.SwyxContactsEmptyStateButtonText(buttonText: String) {
    // As a RowScope extension this can only be called from a Row's content, such as a Button's.
    // The colour is read from AppTheme's neutral palette and converted with toColor.
    Text(
        text = buttonText,
        color = AppTheme.colors.neutral.color50.value.toColor(),
        style = typography.button,
        textAlign = TextAlign.Center
    )
}
