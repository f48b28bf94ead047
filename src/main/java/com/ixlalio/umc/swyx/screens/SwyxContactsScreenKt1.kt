/*
 * Wraps a modifier so that a click closes the call menu through the view model and shows no visual
 * indication. The enabled flag, click label and role are passed straight through.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.ixlalio.umc.swyx.viewmodel.SwyxContactListViewModel

class SwyxContactsScreenKt1(private val enabled: Boolean, private val onClickLabel: String?, private val role: Role?, private val viewModel: SwyxContactListViewModel) {
    @Composable
    fun invoke(
            modifier: Modifier
    ): Modifier {
        // Remembering the interaction source keeps one instance across recompositions instead of
        // creating a new one on each call.
        val interactionSource = remember { MutableInteractionSource() }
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
