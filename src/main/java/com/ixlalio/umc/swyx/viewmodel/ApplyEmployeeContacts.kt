/*
 * Finds the logged-in user among the employee contacts and, if that entry has a picture file id,
 * publishes the contact and starts fetching the image.
 */
package com.ixlalio.umc.swyx.viewmodel

import com.galvevik.vera.swyx.entity.data.SwyxProfileDTO
import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.ixlalio.umc.swyx.utils.ImageToolsHelper

internal fun SwyxProfileViewModel.applyEmployeeContacts(
    employeesResponse: List<EmployeeContact>,
    userProfileResponse: SwyxProfileDTO
) {
    // The loop does not stop at a match, so every matching entry with a picture posts again, and
    // postValue keeps only the latest value.
    for (employee in employeesResponse) {
        if (userProfileResponse.loginUserId == employee.employeeId) {
            val profilePic = employee.bitmap?.fileId
            if (profilePic != null) {
                _contact.postValue(employee)
                _imageFileId.postValue(profilePic)
                fetchFileByFileId(profilePic, ImageToolsHelper.getContactImage(context, employee))
            }
        }
    }
}
