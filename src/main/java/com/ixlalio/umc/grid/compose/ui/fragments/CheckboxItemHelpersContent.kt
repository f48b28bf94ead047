/*
 * Composes the same checkbox, label and hint layout as CheckboxItemContent but, instead of running
 * a layout effect, watches the scope's helpers. The helpers hash is captured before the scope is
 * reset and compared once the children are declared. If the two differ, onHelpersChanged is
 * scheduled to run after the composition is applied.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umca.compose.theme.typography

@Composable
fun CheckboxItemHelpersContent(
    contentTracker: MutableState<Unit>,
    constraintLayoutScope: ConstraintLayoutScope,
    onHelpersChanged: () -> Unit,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean,
    label: String,
    hint: String
) {
    // Marks the content as changed so that a measure policy reading contentTracker measures again.
    contentTracker.value = Unit
    // Captured before reset so that the later comparison sees any change this composition makes to
    // the helpers.
    val helpersHashCode = constraintLayoutScope.helpersHashCode
    constraintLayoutScope.reset()

    with(constraintLayoutScope) {
        // The fourth reference is created but not used.
        val (checkbox, labelText, hintText, unusedRef) = createRefs()

        val colors = CheckboxDefaults.colors(
            checkedColor = AppTheme.colors.brand.color600.value.toColor(),
            uncheckedColor = AppTheme.colors.neutral.color600.value.toColor(),
            checkmarkColor = AppTheme.colors.neutral.color50.value.toColor(),
            disabledColor = AppTheme.colors.neutral.color400.value.toColor(),
            disabledIndeterminateColor = AppTheme.colors.neutral.color400.value.toColor(),
        )

        // The checkbox constraint is remembered without keys, so one block is kept for the
        // lifetime of this call site.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.constrainAs(checkbox, remember { CheckboxItemCheckboxConstraint }),
            enabled = enabled,
            colors = colors
        )

        Text(
            text = label,
            modifier = Modifier.constrainAs(labelText, remember(checkbox) { CheckboxItemLabelConstraint(checkbox) }),
            style = typography.body1,
            color = AppTheme.colors.neutral.color900.value.toColor(),
        )

        Text(
            text = hint,
            modifier = Modifier.constrainAs(
                hintText,
                remember(checkbox, labelText) { CheckboxItemHintConstraint(checkbox, labelText) }
            ),
            style = typography.body2,
            color = AppTheme.colors.neutral.color600.value.toColor(),
        )
    }

    // Helpers changed during this composition, so the layout has to be refreshed.
    if (constraintLayoutScope.helpersHashCode != helpersHashCode) {
        // SideEffect defers the callback until the composition is applied, rather than running it
        // while composing.
        SideEffect(onHelpersChanged)
    }
}
