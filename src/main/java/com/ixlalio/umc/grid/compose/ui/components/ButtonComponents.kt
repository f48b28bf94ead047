/*
 * Compose buttons and tap helpers on AppTheme colours. Both filled buttons delegate to the private
 * FilledButton and differ only in vertical padding: 12 dp against 4 dp. The outlined button and
 * the chip are built separately. NoRippleInteractionSource lets a button take taps while showing
 * no pressed ripple.
 */
package com.ixlalio.umc.grid.compose.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Button filled with color, or with disableColor while not enabled.
 */
@Composable
fun BasicFilledButton(
    onClick: () -> Unit,
    text: String,
    enabled: Boolean,
    color: Color,
    disableColor: Color,
    modifier: Modifier = Modifier,
) {
    // Standard size: 24 dp of horizontal and 12 dp of vertical content padding.
    FilledButton(onClick, text, enabled, color, disableColor, modifier, PaddingValues(horizontal = 24.dp, vertical = 12.dp))
}

/**
 * BasicFilledButton with less vertical padding.
 */
@Composable
fun BasicFilledButtonThinner(
    onClick: () -> Unit,
    text: String,
    enabled: Boolean,
    color: Color,
    disableColor: Color,
    modifier: Modifier = Modifier,
) {
    // Same as BasicFilledButton but with 4 dp vertical padding, which gives a shorter button.
    FilledButton(onClick, text, enabled, color, disableColor, modifier, PaddingValues(horizontal = 24.dp, vertical = 4.dp))
}

@Composable
private fun FilledButton(
    onClick: () -> Unit,
    text: String,
    enabled: Boolean,
    color: Color,
    disableColor: Color,
    modifier: Modifier,
    contentPadding: PaddingValues,
) {
    // The text colour is the same whether the button is enabled or disabled, so only the
    // background shows the disabled state.
    val textColor = AppTheme.colors.neutral.color50.value.toColor()
    // A null elevation removes the button's shadow, and the corners are rounded to 8 dp.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        elevation = null,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            backgroundColor = color,
            contentColor = textColor,
            disabledBackgroundColor = disableColor,
            disabledContentColor = textColor,
        ),
        contentPadding = contentPadding,
    ) {
        Text(text = text, style = MaterialTheme.typography.button)
    }
}

/**
 * Button with a color outline and text on the screen background.
 */
@Composable
fun BasicOutlinedButton(
    onClick: () -> Unit,
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Has no enabled parameter, so it is always clickable; the outline and the text both take
    // color over a transparent background.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(1.dp, color),
        colors = ButtonDefaults.outlinedButtonColors(
            backgroundColor = Color.Transparent,
            contentColor = color,
        ),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
    ) {
        Text(text = text, style = MaterialTheme.typography.button)
    }
}

/**
 * Rounded chip with a label; a tap calls onClick.
 */
@Composable
fun SourceChip(
    text: String,
    onClick: () -> Unit,
) {
    // The 8 dp end padding lies outside the shape and spaces chips placed side by side.
    Surface(
        modifier = Modifier.padding(end = 8.dp),
        shape = RoundedCornerShape(16.dp),
        color = AppTheme.colors.surface.base.value.toColor(),
        border = BorderStroke(1.dp, AppTheme.colors.neutral.color300.value.toColor()),
    ) {
        Text(
            text = text,
            modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
            color = AppTheme.colors.neutral.color900.value.toColor(),
            style = MaterialTheme.typography.body2,
        )
    }
}

// Clickable without indication
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier = composed {
    ButtonComponentsNoRippleClickable(true, null, null, onClick)(this, currentComposer, 0)
}

/**
 * Interaction source that drops every interaction, so a button using it shows no ripple.
 */
class NoRippleInteractionSource : MutableInteractionSource {
    /**
     * Never emits, so any indication collecting from this source never sees a press.
     */
    override val interactions: Flow<Interaction> = emptyFlow()

    /**
     * Drops every interaction.
     */
    override suspend fun emit(interaction: Interaction) {}

    /**
     * Reports success even though nothing is kept.
     */
    override fun tryEmit(interaction: Interaction) = true
}
