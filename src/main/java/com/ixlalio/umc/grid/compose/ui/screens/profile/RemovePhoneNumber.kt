/*
 * Remove callback for one phone row: deletes the view model's phone entry at index, then calls
 * isProfileDataChanged after the removal.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import com.ixlalio.umc.grid.compose.viewmodel.MyProfileViewModel

class RemovePhoneNumber(
    private val profileViewModel: MyProfileViewModel,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        profileViewModel.removePhoneNumber(index)
        profileViewModel.isProfileDataChanged()
    }
}
