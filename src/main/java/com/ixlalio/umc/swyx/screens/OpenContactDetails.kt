/*
 * Click callback that asks the recents view model for a contact-details action for one voicemail,
 * passing false, and navigates with the result.
 */
package com.ixlalio.umc.swyx.screens

import androidx.navigation.NavController
import androidx.navigation.NavDirections
import com.ixlalio.umc.swyx.model.VoiceMessageItem
import com.ixlalio.umc.swyx.viewmodel.SwyxRecentsViewModel

private class OpenContactDetails(
    private val swyxRecentViewModel: SwyxRecentsViewModel,
    private val recent: VoiceMessageItem,
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        val destination: NavDirections? = swyxRecentViewModel.getContactDetailsAction(false, recent)
        // On null the click does nothing.
        if (destination != null) {
            navController.navigate(destination)
        }
    }
}
