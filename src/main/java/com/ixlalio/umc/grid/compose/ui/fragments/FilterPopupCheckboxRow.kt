/*
 * Draws one filter option as a full-width row holding a Checkbox and its label. The checkbox
 * reports its own toggles through onCheckedChange. A click on the row goes through a
 * CheckToggleAction built from the same callback and the current checked value. While enabled is
 * false, both the checkbox and the row ignore taps.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.MaterialTheme.typography
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlalio.umc.grid.compose.ui.screens.recents.CheckToggleAction
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor

/**
 * A checkbox and its label in a filter popup; a tap anywhere on the row toggles it.
 */
@Composable
fun FilterPopupCheckboxRow(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Padding comes after clickable, so the 4dp vertical margin counts as part of the tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = CheckToggleAction(onCheckedChange, checked))
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Colours come from the app theme; disabledColor is used while enabled is false.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = CheckboxDefaults.colors(
                checkedColor = AppTheme.colors.brand.color600.value.toColor(),
                uncheckedColor = AppTheme.colors.neutral.color600.value.toColor(),
                checkmarkColor = AppTheme.colors.neutral.color50.value.toColor(),
                disabledColor = AppTheme.colors.neutral.color400.value.toColor(),
            ),
        )
        Text(
            text = label,
            style = typography.body1,
            color = AppTheme.colors.neutral.color900.value.toColor(),
        )
    }
}
