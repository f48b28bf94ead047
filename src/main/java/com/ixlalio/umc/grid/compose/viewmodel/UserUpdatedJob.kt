/*
 * Applies one roster user's updated fields to the view model's roster flow. Identity, avatar link,
 * call and presence activity and the resolved presence type are read, matching entries are copied
 * with them, and the new list is published on the main dispatcher.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.avatar.AvatarProvider
import com.galvevik.vera.grid.roster.RosterUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UserUpdatedJob(
    private val updated: RosterUser,
    private val viewModel: DataViewModel
) {
    suspend operator fun invoke() {
        val targetIdentity = updated.getFieldValue(RosterUser.IDENTITY).orEmpty()
        val avatarId = updated.getFieldValue(RosterUser.AVATAR)
        // If AvatarProvider returns no avatar instance, the link is null and the matching
        // contact's avatarUrl is cleared.
        val newAvatar = AvatarProvider.INSTANCE.getAvatar()?.getAvatarDownloadLink(avatarId)
        val callActivity = updated.getFieldValue(RosterUser.CALL_ACTIVITY)
        val presenceActivity = updated.getFieldValue(RosterUser.PRESENCE_ACTIVITY)
        val presenceValue = viewModel.resolvePresence(updated)
        // Only the contact with the updated identity gets the new avatar and presence
        val current = viewModel.rosterContactsFlow.value.map { contact ->
            if (contact.identity == targetIdentity) {
                contact.copy(
                    avatarUrl = newAvatar,
                    callActivity = callActivity,
                    presenceActivity = presenceActivity,
                    presenceType = presenceValue
                )
            } else contact
        }
        withContext(Dispatchers.Main) {
            // The mapped list has the roster's size, so this skips the write only when the roster
            // was already empty.
            if (current.isNotEmpty()) {
                viewModel.rosterContactsFlow.value = current
            }
        }
    }
}
