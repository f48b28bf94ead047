/*
 * Copies a stored profile and its hidden extensions into the view model's observable fields.
 */
package com.ixlalio.umc.swyx.viewmodel

import android.net.Uri

import com.galvevik.vera.R
import com.galvevik.vera.swyx.database.entity.SwyxProfileEntity
import com.ixlalio.umc.calls.models.PhoneNumber

internal fun SwyxProfileViewModel.applyProfileFromDb(
    profileFromDb: SwyxProfileEntity,
    hiddenExtensionFromDb: List<PhoneNumber>
) {
    // The stored profile id becomes the main extension number, labelled with a string resource.
    mainExtension.value = PhoneNumber(
        profileFromDb.id,
        context.getString(R.string.phone_number_extension)
    )
    _displayName.value = profileFromDb.name
    _userEmail.value = profileFromDb.userEmail
    _customPresenceState.value = profileFromDb.customPresenceState
    _imageUri.value = Uri.parse(profileFromDb.avatar)
    // Clearing first replaces the list, so repeated loads never duplicate hidden numbers.
    hiddenNumbers.clear()
    hiddenNumbers.addAll(hiddenExtensionFromDb)
}
