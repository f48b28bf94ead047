/*
 * Login screen activity whose click handlers pass user actions on to a SwyxLoginViewModel. The
 * server-settings handler picks a navigation route from the kind of network the user entered. The
 * login and forgot-password handlers call the view model directly. SSO login runs on a coroutine
 * with a region number derived from the network type.
 */
package com.ixlalio.umc.swyx.activity

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.sip.SIPListener
import com.ixlalio.umc.grid.compose.ui.components.LogoAndCompanyName
import com.ixlalio.umc.grid.compose.ui.components.NoRippleInteractionSource
import com.ixlalio.umc.grid.compose.ui.components.TermsAndConditions
import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxLoginViewModel
import kotlinx.coroutines.launch

class SwyxLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {
    /**
     * Every handler reads this lateinit field, so it must be assigned before any click arrives;
     * otherwise access throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: SwyxLoginViewModel
    private lateinit var isSupportedServerVersion: MutableState<Boolean>


    private fun loginServerSettingsClick(
        navController: NavHostController,
        settingsClickState: MutableState<Int>
    ) {
        // Only ExternalMccNetwork leads to LoginServerSettingsDestination; every other value of
        // userMCCInputNetwork falls through to the internal settings route.
        if (viewModel.userMCCInputNetwork is MccNetwork.ExternalMccNetwork) {
            navController.navigate(LoginServerSettingsDestination.route)
        } else {
            navController.navigate(InternalLoginServerSettingsDestination.route)
        }
    }

    private fun loginClick(
        localFocusManager: SoftwareKeyboardController?,
        swyxLoginActivity: SwyxLoginActivity,
        context: Context?
    ) {
        viewModel.login()
    }

    private fun forgotPasswordClick(
        localFocusManager: SoftwareKeyboardController?,
        swyxLoginActivity: SwyxLoginActivity,
        loginViewModel: LoginViewModel,
        navHostController: NavHostController
    ) {
        // The nav controller is handed to the view model together with the server check, so this
        // handler does not navigate itself.
        viewModel.checkServerBeforeForgetPwd(navHostController)
    }

    private fun ssoLoginClick(
        localFocusManager: SoftwareKeyboardController?,
        swyxLoginActivity: SwyxLoginActivity,
        context: Context?
    ) {
        // launch returns at once, so the click handler does not wait for ssoLogin to finish.
        scopeMain.launch {
                // Region is 1 for an internal network and 2 otherwise; for example,
                // isInternalNetwork false gives 2.
                val region = if (viewModel.isInternalNetwork) 1 else 2
                viewModel.ssoLogin(swyxLoginActivity, region)
        }
    }



}
