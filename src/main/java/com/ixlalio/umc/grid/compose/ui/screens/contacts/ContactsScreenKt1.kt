/*
 * Builds a clickable modifier whose click only closes the view model's call menu and shows no
 * visual indication; the enabled state, click label and role come from the constructor.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.ixlalio.umc.grid.compose.viewmodel.ContactListViewModel

/**
 * Adds a click handler without indication that closes the call menu.
 */
class ContactsScreenKt1(
    private val enabled: Boolean,
    private val onClickLabel: String?,
    private val role: Role?,
    private val viewModel: ContactListViewModel,
) {
    @Composable
    operator fun invoke(
        modifier: Modifier
    ): Modifier {
        // remember keeps one interaction source across recompositions, so clickable sees the same
        // instance each time.
        val interactionSource: MutableInteractionSource =
            remember { MutableInteractionSource() }
        // Passing null as the indication draws no ripple or highlight when the element is pressed.
        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = { viewModel.closeCallMenu() }
        )
    }
}
