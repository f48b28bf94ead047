/*
 * Composes a checkbox, a label and a hint inside a shared ConstraintLayoutScope. Each child is
 * bound to a reference and a remembered constraint block. The scope is reset before the references
 * are created, so each composition rebuilds its constraints. After the composition is applied, a
 * side effect hands the scope, start, end and channel to CheckboxItemLayoutEffect.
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
import androidx.compose.ui.node.Ref
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umca.compose.theme.typography
import kotlinx.coroutines.channels.Channel

@Composable
fun CheckboxItemContent(
    contentTracker: MutableState<Unit>,
    compositionSource: Ref<CompositionSource>,
    constraintLayoutScope: ConstraintLayoutScope,
    channel: Channel<*>,
    start: MutableState<*>,
    end: MutableState<*>,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean,
    label: String,
    hint: String
) {
    // Writing this state on each composition makes anything that reads contentTracker, such as the
    // measure policy, measure again.
    contentTracker.value = Unit
    // Only an Unknown source is replaced, so a source that was already set is kept.
    if (compositionSource.value == CompositionSource.Unknown) {
        compositionSource.value = CompositionSource.Content
    }
    // Reset comes before createRefs so that references and constraints from an earlier composition
    // do not carry over.
    constraintLayoutScope.reset()

    with(constraintLayoutScope) {
        // The fourth reference is created but not used.
        val (checkbox, labelText, hintText, unusedRef) = createRefs()

        // Colors are read from the theme on each composition, and both disabled states share one
        // neutral shade.
        val colors = CheckboxDefaults.colors(
            checkedColor = AppTheme.colors.brand.color600.value.toColor(),
            uncheckedColor = AppTheme.colors.neutral.color600.value.toColor(),
            checkmarkColor = AppTheme.colors.neutral.color50.value.toColor(),
            disabledColor = AppTheme.colors.neutral.color400.value.toColor(),
            disabledIndeterminateColor = AppTheme.colors.neutral.color400.value.toColor(),
        )

        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.constrainAs(checkbox, remember { CheckboxItemCheckboxConstraint }),
            enabled = enabled,
            colors = colors
        )

        // The label's constraint block is remembered per checkbox reference, so it is rebuilt only
        // when that reference changes.
        Text(
            text = label,
            modifier = Modifier.constrainAs(labelText, remember(checkbox) { CheckboxItemLabelConstraint(checkbox) }),
            style = typography.body1,
            color = AppTheme.colors.neutral.color900.value.toColor(),
        )

        // The hint's block depends on both earlier references and is rebuilt when either one
        // changes.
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

    // The effect is recreated only when the scope or the channel changes.
    val layoutEffect = remember(constraintLayoutScope, channel) {
        { CheckboxItemLayoutEffect(constraintLayoutScope, start, end, channel) }
    }
    // SideEffect runs the remembered lambda after every successful composition, not only when the
    // lambda is recreated.
    SideEffect(layoutEffect)
}
