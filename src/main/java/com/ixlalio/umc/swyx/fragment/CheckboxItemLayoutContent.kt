/*
 * Composable content lambda for a ConstraintLayout that lays out a checkbox, a label and a hint in
 * the same way as the channel-based variant. It does not track a composition source. Instead it
 * compares the scope's helpersHashCode before the reset with its value after all children are
 * declared. Only when the two values differ does it schedule onHelpersChanged to run after the
 * composition is applied, so passes that leave the helpers unchanged trigger no callback.
 */
package com.ixlalio.umc.swyx.fragment

import androidx.compose.material.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umca.compose.theme.typography

/**
 * Content of the CheckboxItem ConstraintLayout that calls [onHelpersChanged] when the helpers change.
 */
private class CheckboxItemLayoutContent(
    private val contentTracker: MutableState<Unit>,
    private val scope: androidx.constraintlayout.compose.ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val checked: Boolean,
    private val onCheckedChange: (Boolean) -> Unit,
    private val enabled: Boolean,
    private val label: String,
    private val hint: String
) : @Composable () -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke() {
        // Marks that the content was composed again.
        contentTracker.value = Unit
        // Captured before reset so that it holds the hash left by the previous pass.
        val previousHash = scope.helpersHashCode
        // Clears the references and helpers from the last pass before they are declared again.
        scope.reset()
        // The fourth reference is created but not used by any child
        val (checkboxRef, labelRef, hintRef, spareRef) = scope.createRefs()
        // Same palette mapping as the checkbox in the other layout content, so the two variants
        // look the same.
        val checkboxColors = CheckboxDefaults.colors(
            checkedColor = toColor(AppTheme.colors.brand.color600.value),
            uncheckedColor = toColor(AppTheme.colors.neutral.color600.value),
            checkmarkColor = toColor(AppTheme.colors.neutral.color50.value),
            disabledColor = toColor(AppTheme.colors.neutral.color300.value),
            disabledIndeterminateColor = toColor(AppTheme.colors.neutral.color300.value),
        )
        // The constraint block has no keys and is created once for this call site.
        androidx.compose.material.Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = scope.constrainAs(Modifier, checkboxRef, remember { CheckboxItemCheckboxConstraints }),
            enabled = enabled,
            colors = checkboxColors,
        )
        // The label block is rebuilt only when checkboxRef changes.
        androidx.compose.material.Text(
            text = label,
            modifier = scope.constrainAs(Modifier, labelRef, remember(checkboxRef) { CheckboxItemLabelConstraints(checkboxRef) }),
            color = toColor(AppTheme.colors.neutral.color900.value),
            style = typography.body1,
        )
        // The hint block depends on both the checkbox and the label references.
        androidx.compose.material.Text(
            text = hint,
            modifier = scope.constrainAs(Modifier, hintRef, remember(checkboxRef, labelRef) { CheckboxItemHintConstraints(checkboxRef, labelRef) }),
            color = toColor(AppTheme.colors.neutral.color600.value),
            style = typography.body2,
        )
        // For example, a previous hash of 0 and a new non-zero hash means the helpers changed, so
        // the callback fires; equal hashes skip it.
        if (scope.helpersHashCode != previousHash) {
            SideEffect(onHelpersChanged)
        }
    }
}
