/*
 * Shows a Material alert dialog colored from AppTheme, with a message, an always-present confirm
 * button, and an optional title plus dismiss and neutral buttons. Each optional button appears
 * only when both its text and its callback are given, while the title needs only text. The
 * caller's callbacks decide what each press or outside tap does.
 */
package com.ixlalio.umc.grid.compose.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor

/**
 * Only message, confirmText and onConfirm are required; every other parameter defaults to an
 * absent element or the non-destructive, cancelable behavior.
 */
@Composable
fun AppAlertDialog(
    title: String? = null,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String? = null,
    onDismiss: (() -> Unit)? = null,
    neutralText: String? = null,
    onNeutral: (() -> Unit)? = null,
    destructive: Boolean = false,
    cancelable: Boolean = true,
    onDismissRequest: (() -> Unit)? = null
) {
    // A destructive dialog paints the confirm label in the system error color instead of the brand
    // color, flagging an irreversible action.
    val confirmColor = if (destructive) {
        AppTheme.colors.system.colorError.main.value.toColor()
    } else {
        AppTheme.colors.brand.color600.value.toColor()
    }

    AlertDialog(
        shape = RoundedCornerShape(16.dp),
        backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
        onDismissRequest = {
            if (cancelable && onDismissRequest != null){
                // Back press or outside tap reaches the caller only when cancelable is true and a
                // handler exists; otherwise the request is ignored.
                onDismissRequest()
            }
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                interactionSource = NoRippleInteractionSource()
            ) {
                Text(
                    text = confirmText,
                    color = confirmColor,
                    style = MaterialTheme.typography.button
                )
            }
        },
        dismissButton = {
            if (dismissText != null && onDismiss != null) {
                // Giving only dismissText or only onDismiss shows no dismiss button.
                TextButton(
                    onClick = onDismiss,
                    interactionSource = NoRippleInteractionSource()
                ) {
                    Text(
                        text = dismissText,
                        color = AppTheme.colors.neutral.color900.value.toColor(),
                        style = MaterialTheme.typography.button
                    )
                }
            }
            if (neutralText != null && onNeutral != null) {
                // The neutral button shares the dismiss slot, laid out after the dismiss button.
                TextButton(
                    onClick = onNeutral,
                    interactionSource = NoRippleInteractionSource()
                ) {
                    Text(
                        text = neutralText,
                        color = AppTheme.colors.neutral.color900.value.toColor(),
                        style = MaterialTheme.typography.button
                    )
                }
            }
        },
        text = {
            Text(
                text = message,
                color = AppTheme.colors.neutral.color600.value.toColor(),
                style = MaterialTheme.typography.body1
            )
        },
        title = title?.let {
            {
                // A null title yields a null slot lambda, so AlertDialog omits the title area.
                Text(
                    text = it,
                    color = AppTheme.colors.neutral.color900.value.toColor(),
                    style = MaterialTheme.typography.h6
                )
            }
        }
    )
}
