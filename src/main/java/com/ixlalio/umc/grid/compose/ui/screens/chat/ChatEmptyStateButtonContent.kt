/*
 * Renders a row's centered text from the clear-filters string resource, using the theme's neutral
 * color50 and the button typography. The context is held only to look up that string each time the
 * content composes.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umca.compose.theme.getTypography

internal class ChatEmptyStateButtonContent(private val context: Context) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = context.getString(R.string.clear_filters),
            color = AppTheme.colors.neutral.color50.value.toColor(),
            textAlign = TextAlign.Center,
            style = getTypography().button
        )
    }
}
