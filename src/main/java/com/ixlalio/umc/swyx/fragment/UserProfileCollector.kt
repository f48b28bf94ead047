/*
 * Applies each emitted user profile to the contact details fragment and its view model. A null
 * profile clears the fragment's user and turns the chat flag off, but keeps the earlier name,
 * extension, profile and call list.
 */
package com.ixlalio.umc.swyx.fragment

import com.galvevik.vera.swyx.entity.data.SwyxProfileDTO
import kotlinx.coroutines.flow.FlowCollector

internal class UserProfileCollector(private val fragment: SwyxContactDetailsFragment) :
    FlowCollector<SwyxProfileDTO?> {
    override suspend fun emit(value: SwyxProfileDTO?) {
        fragment.user = value
        // Chat is on only when messagingSystem equals 1, so a null profile gives false.
        fragment.contactDetailsViewModel.userHasChatFeature.value =
            value?.messagingSystem == 1

        value?.let {

            fragment.contactDetailsViewModel.userProfileDisplayName =
                value.name ?: ""
            fragment.contactDetailsViewModel.userProfileExtension =
                value.userExtension ?: ""
            fragment.contactDetailsViewModel.setUserProfile(it)
            // The recent call list is fetched only while the fragment still has a context.
            fragment.context?.let {
                fragment.contactDetailsViewModel.fetchRecentCallList(it)
            }
        }
    }
}
