/*
 * A centred, read-only title-style text that copies its whole content to the clipboard on a long
 * press, using the context from the composition.
 */
package com.ixlalio.umc.grid.compose.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.utils.Ui

/**
 * Text that is copied to the clipboard on a long press.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ClipboardCopyTextField(text: String, modifier: Modifier) {
    val context = LocalContext.current
    Text(
        text = text,
        modifier = modifier.combinedClickable(onClick = {}, onLongClick = { Ui.copyToClipboard(context, text) }),
        color = AppTheme.colors.neutral.color900.value.toColor(),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.h6,
    )
}
