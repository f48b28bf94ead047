/*
 * Builds a click handler that asks the view model for a contact-details action, passing false, and
 * navigates only when a non-null action comes back.
 */
package com.ixlalio.umc.swyx.screens

import androidx.navigation.NavController
import com.ixlalio.umc.swyx.model.CallHistoryItem
import com.ixlalio.umc.swyx.viewmodel.SwyxRecentsViewModel

fun contactDetailsClick(
    viewModel: SwyxRecentsViewModel,
    recent: CallHistoryItem,
    navController: NavController
): () -> Unit = {
    viewModel.getContactDetailsAction(
        false,
        recent
    )?.let { action ->
        navController.navigate(action)
    }
}
