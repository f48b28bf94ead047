/*
 * Composable content lambda for a ConstraintLayout that draws a Material checkbox, a label text
 * and a hint text, each tied to a constraint block through references created again on every pass.
 * Each run writes the content tracker, marks the composition source as Content if it is still
 * Unknown, and clears the scope before it declares children. After the children are declared, it
 * registers a side effect that is built from the scope, the start and end states and the channel.
 */
package com.ixlalio.umc.swyx.fragment

import androidx.compose.material.CheckboxDefaults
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

/**
 * Content of the CheckboxItem ConstraintLayout: a checkbox with a label and a hint next to it.
 */
private class CheckboxItemConstraintLayoutContent(
    private val contentTracker: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<*>,
    private val start: MutableState<*>,
    private val end: MutableState<*>,
    private val checked: Boolean,
    private val onCheckedChange: (Boolean) -> Unit,
    private val enabled: Boolean,
    private val label: String,
    private val hint: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Written on every run to record that the content was composed again.
        contentTracker.value = Unit
        // The source changes only from Unknown, so a value that was already set stays as it is.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears the previous pass so that createRefs starts over instead of adding to the
        // references that were already made.
        scope.reset()
        // The fourth reference is created but not used by any child
        val (checkboxRef, labelRef, hintRef, spareRef) = scope.createRefs()
        // Colours come from the theme palette through toColor: brand 600 when checked, neutral 600
        // when unchecked, neutral 50 for the checkmark and neutral 300 when disabled.
        val checkboxColors = CheckboxDefaults.colors(
            checkedColor = toColor(AppTheme.colors.brand.color600.value),
            uncheckedColor = toColor(AppTheme.colors.neutral.color600.value),
            checkmarkColor = toColor(AppTheme.colors.neutral.color50.value),
            disabledColor = toColor(AppTheme.colors.neutral.color300.value),
            disabledIndeterminateColor = toColor(AppTheme.colors.neutral.color300.value),
        )
        // The checkbox constraint block is remembered with no keys, so it is built once for as
        // long as this call site stays in the composition.
        androidx.compose.material.Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = scope.constrainAs(Modifier, checkboxRef, remember { CheckboxItemCheckboxConstraints }),
            enabled = enabled,
            colors = checkboxColors,
        )
        // The label's constraint block is keyed on checkboxRef and is rebuilt only when that
        // reference changes.
        androidx.compose.material.Text(
            text = label,
            modifier = scope.constrainAs(Modifier, labelRef, remember(checkboxRef) { CheckboxItemLabelConstraints(checkboxRef) }),
            color = toColor(AppTheme.colors.neutral.color900.value),
            style = typography.body1,
        )
        // Keyed on both references, because the hint's constraints are built from the checkbox and
        // the label.
        androidx.compose.material.Text(
            text = hint,
            modifier = scope.constrainAs(Modifier, hintRef, remember(checkboxRef, labelRef) { CheckboxItemHintConstraints(checkboxRef, labelRef) }),
            color = toColor(AppTheme.colors.neutral.color600.value),
            style = typography.body2,
        )
        // The side-effect object is rebuilt only when scope or channel changes; new start or end
        // instances alone reuse the old one.
        SideEffect(remember(scope, channel) {
            // Runs after every successful composition of this content.
            CheckboxItemSideEffect(
                scope,
                start,
                end,
                channel
            )
        })
    }
}
