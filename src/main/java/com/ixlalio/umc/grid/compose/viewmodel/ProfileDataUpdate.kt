/*
 * Copies a cached profile into the view model: scalar fields go out through postValue, which
 * applies them later on the main thread, while the email and phone lists are replaced in place at
 * once.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.calls.models.PhoneNumber
import com.ixlalio.umc.grid.compose.data.local.entity.ProfileEntity

internal fun updateProfileData(
    model: MyProfileViewModel,
    profileData: ProfileEntity,
    cachedEmails: List<Email>,
    cachedPhoneNumbers: List<PhoneNumber>
) {
    model._displayName.postValue(profileData.displayName)
    model._jobTitle.postValue(profileData.jobTitle)
    model._extension.postValue(profileData.extension)
    model._avatar.postValue(profileData.avatar)
    model._avtDownloadLink.postValue(profileData.avtDownloadLink)
    model.emailList.clear()
    model.emailList.addAll(cachedEmails)
    model.phoneNumberList.clear()
    model.phoneNumberList.addAll(cachedPhoneNumbers)
    model._callerID.postValue(profileData.callerId)
}
