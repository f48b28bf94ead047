/*
 * Builds the caller ID choice as an AlertDialog over the view model's caller ID flow, with one
 * radio row per own number followed by a fixed hidden row. The dialog keeps no selection of its
 * own: selectedKey comes from the caller, and a tap only reports the key through onOptionSelected.
 * The caller must pass the new key back in for the radio mark to move.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.AlertDialog
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.swyx.repository.SwyxCallerIdRepository
import com.ixlalio.umc.swyx.viewmodel.SwyxCallerIDViewModel

/**
 * Lets the user pick the number shown to the called party: one of the own numbers, or hidden.
 * onOptionSelected gets the internal number, or the hidden key.
 */
@Composable
internal fun SwyxCallerIdDialog(
    callerIDViewModel: SwyxCallerIDViewModel,
    selectedKey: String,
    onOptionSelected: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // collectAsState recomposes the list whenever callerIDList emits.
    val callerIds by callerIDViewModel.callerIDList.collectAsState()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.caller_id)) },
        text = {
            LazyColumn {
                // Every caller ID gets one row, so an empty list leaves only the hidden option.
                items(callerIds) { callerId ->
                    val internalNumber = callerId.internalNumber ?: ""
                    // Label example: public numbers ["+491234"] with internal number "20" give
                    // "+491234 (20)". A null or empty public list gives just "20", and a null
                    // internal number becomes an empty string. The row modifier comes from
                    // InternalNumberNoRippleClickable, given onOptionSelected and this internal
                    // number, and applied to a plain Modifier.
                    CallerIdOption(
                        label = callerId.publicNumbers?.firstOrNull()?.let { "$it ($internalNumber)" } ?: internalNumber,
                        selected = selectedKey == internalNumber,
                        modifier = InternalNumberNoRippleClickable(true, null, null, onOptionSelected, internalNumber)(Modifier)
                    )
                }
                // The hidden option is always the last row. It is selected when selectedKey equals
                // SwyxCallerIdRepository.HIDDEN_KEY.
                item {
                    CallerIdOption(
                        label = stringResource(R.string.hidden),
                        selected = selectedKey == SwyxCallerIdRepository.HIDDEN_KEY,
                        modifier = HiddenKeyNoRippleClickable(true, null, null, onOptionSelected)(Modifier)
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // OK only closes the dialog, since each choice is already reported when it is
                // tapped.
                Text(stringResource(R.string.ok), color = AppTheme.colors.brand.color600.value.toColor())
            }
        }
    )
}

@Composable
private fun CallerIdOption(label: String, selected: Boolean, modifier: Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onClick is null, so the radio button only shows the state and the row's modifier takes
        // the taps.
        RadioButton(
            selected = selected,
            onClick = null,
            colors = RadioButtonDefaults.colors(selectedColor = AppTheme.colors.brand.color600.value.toColor())
        )
        Column(modifier = Modifier.padding(start = 8.dp)) {
            Text(label, color = AppTheme.colors.neutral.color900.value.toColor())
        }
    }
}
