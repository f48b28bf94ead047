/*
 * Provides a clickable modifier with no press ripple that opens contact details for one recent
 * call. The composed block gives each modifier instance its own interaction source. The details
 * action is requested with true, unlike contactDetailsClick, which passes false.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role
import androidx.navigation.NavController
import com.ixlalio.umc.swyx.model.CallHistoryItem
import com.ixlalio.umc.swyx.viewmodel.SwyxRecentsViewModel

fun Modifier.noRippleClickable(
    enabled: Boolean,
    onClickLabel: String?,
    role: Role?,
    viewModel: SwyxRecentsViewModel,
    recent: CallHistoryItem,
    navController: NavController,
): Modifier =
    composed {
        // Remembered so the same source is kept across recompositions.
        val interactionSource = remember { MutableInteractionSource() }

        // A null indication is what removes the ripple, and navigation happens only when an action
        // is returned.
        return@composed clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = {
                viewModel.getContactDetailsAction(
                    true,
                    recent
                )?.let { action ->
                    navController.navigate(action)
                }
            }
        )
    }
