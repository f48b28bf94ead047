/*
 * Toggles a contact's favourite status, choosing the favourite view model call by the contact type
 * of the details view model. Employee and company toggles receive the current isFavourite value.
 * The phonebook toggle receives only the contact id and flips the shared state itself.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.runtime.MutableState
import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragment.Companion.CONTACT_TYPE_COMPANY
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragment.Companion.CONTACT_TYPE_EMPLOYEE
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragment.Companion.CONTACT_TYPE_PHONEBOOK
import com.ixlalio.umc.swyx.viewmodel.SwyxContactDetailsViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxFavoriteViewModel

class SwyxFavouriteAction constructor(
    private val viewModel: SwyxContactDetailsViewModel,
    private val favViewModel: SwyxFavoriteViewModel,
    private val isFavourite: MutableState<Boolean>
) :
    Function0<Unit> {
    override operator fun invoke() {
        // A contact type other than these three constants falls through without any effect.
        when (viewModel.contactType) {
            CONTACT_TYPE_EMPLOYEE -> {
                // A missing employee makes the click do nothing.
                val employee: EmployeeContact? = viewModel.employee
                employee?.let {
                    favViewModel.toggleFavouriteEmployee(
                        isFavourite.value,
                        it
                    )
                }
            }
            // The display name may be null here; it is passed on exactly as read from the state.
            CONTACT_TYPE_COMPANY -> favViewModel.toggleFavouriteCompanyContact(
                isFavourite.value,
                viewModel.localPhoneNumbers,
                viewModel.displayName.value
            )
            CONTACT_TYPE_PHONEBOOK -> {
                val localContactId: Long? = viewModel.localContactId
                favViewModel.toggleFavouritePhonebookContact(localContactId)
                // Phonebook contacts flip the icon state locally
                isFavourite.value = !isFavourite.value
            }
        }
    }
}
