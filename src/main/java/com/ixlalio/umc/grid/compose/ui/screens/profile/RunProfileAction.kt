/*
 * Applies a pending ADD_PHONE or ADD_EMAIL action by adding a temporary entry of the action's
 * first type, then clears the action through setActionType; any other value, null included, is
 * only logged.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import android.util.Log
import com.ixlalio.umc.grid.compose.viewmodel.MyProfileViewModel

suspend fun runProfileAction(
    actionType: MyProfileViewModel.ActionType?,
    profileViewModel: MyProfileViewModel,
    setActionType: (MyProfileViewModel.ActionType?) -> Unit,
) {
    when (actionType) {
        MyProfileViewModel.ActionType.ADD_PHONE -> {
            profileViewModel.addTempPhoneNumber(actionType.type[0])
            setActionType(null)
        }
        MyProfileViewModel.ActionType.ADD_EMAIL -> {
            profileViewModel.addTempEmail(actionType.type[0])
            setActionType(null)
        }
        else -> Log.i("EditProfileScreen", "Unsupported action")
    }
}
