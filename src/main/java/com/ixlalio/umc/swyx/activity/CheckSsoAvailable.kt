/*
 * Sets the SSO flag to false when the view model holds a non-blank server, otherwise leaves it
 * unchanged.
 */
package com.ixlalio.umc.swyx.activity

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel

suspend fun checkSsoAvailable(loginViewModel: LoginViewModel, context: Context, isSsoAvailable: MutableState<Boolean>){
    // Null becomes empty, so a missing server counts as blank.
    val external = loginViewModel.externalServer.value ?: ""
    val internal = loginViewModel.internalServer.value ?: ""
    // Externer Server hat Vorrang vor dem internen
    val selectedServer = external.ifBlank { internal }
    if (selectedServer.isNotBlank()) {
        isSsoAvailable.value = false
    }

}
