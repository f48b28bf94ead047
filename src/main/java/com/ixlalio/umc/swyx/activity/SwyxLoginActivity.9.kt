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

/**
 * Login screen activity that also receives auth, username and SIP callbacks; the actual login work
 * is handed to the view model.
 */
class SwyxLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {
    lateinit var viewModel: SwyxLoginViewModel
    /**
     * Read while composing the login button, so it must be assigned before loginContentBody first
     * runs, or a lateinit access exception is thrown.
     */
    private lateinit var isSupportedServerVersion: MutableState<Boolean>


    private fun loginServerSettingsClick(
        navController: NavHostController,
        settingsClickState: MutableState<Int>
    ) {
        // The settings screen depends on which kind of network the user typed: an external network
        // opens the external settings route, anything else opens the internal one.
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
        // The view model checks the server first and navigates itself, so navigation depends on
        // that check.
        viewModel.checkServerBeforeForgetPwd(navHostController)
    }

    private fun ssoLoginClick(
        localFocusManager: SoftwareKeyboardController?,
        swyxLoginActivity: SwyxLoginActivity,
        context: Context?
    ) {
        scopeMain.launch {
                // The region is read inside the coroutine, so it follows the network flag at the
                // time the coroutine runs, not at the tap.
                val region = if (viewModel.isInternalNetwork) 1 else 2
                viewModel.ssoLogin(swyxLoginActivity, region)
        }
    }

    @Composable
    internal fun loginContentBody(
        loginViewModel: LoginViewModel,
        swyxLoginActivity: SwyxLoginActivity,
        isProcessing: Boolean,
        modifier: Modifier,
        navHostController: NavHostController,
        isSsoProcessing: Boolean,
        context: Context,
        isSsoLoginVisible: MutableState<Boolean>
    ) {
        val localFocusManager = LocalSoftwareKeyboardController.current
        val emailText = loginViewModel.email.observeAsState().value
        val emailBool = emailText.isNullOrEmpty().not()
        // Each flag includes the one before, so the button needs a non-empty email and password
        // and at least one server address.
        val password = emailBool && loginViewModel.password.observeAsState().value.isNullOrEmpty().not()
        // One server address is enough; the external one is only read when no internal one is set
        val mccName = password &&
                (loginViewModel.internalServer.observeAsState().value.isNullOrEmpty().not() ||
                        loginViewModel.externalServer.observeAsState().value.isNullOrEmpty().not())
        // Even with all fields filled, the button stays disabled for an unsupported server version
        // or when networkStatus is false.
        val isButtonEnable =
            if (mccName && isSupportedServerVersion.value) viewModel.networkStatus else false
        // The error area shows during processing, or for a non-empty message that authError() does
        // not flag.
        val isErrMsgVisible = isProcessing || (viewModel.errorMessage.value.length > 0 && authError().not())
        val logoAndProductNameModifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(0.dp, 0.dp, 0.dp, 16.dp)
            .handleKeyboardFunctionsLogin(localFocusManager = localFocusManager)

        Column(
            logoAndProductNameModifier,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val settingsClickState = remember { mutableStateOf(0) }
            // Keyed on the nav controller so the same lambda is reused across recompositions and
            // only rebuilt when the controller changes.
            val loginServerSettingsClick : () -> Unit = remember(navHostController) {
                {
                    loginServerSettingsClick(navHostController, settingsClickState)
                }
            }

            LogoAndCompanyName(true, loginServerSettingsClick)

            TermsAndConditions(getPrimaryColor())

            Spacer(modifier = Modifier.height(32.dp))

            Column(modifier = Modifier.fillMaxWidth(),horizontalAlignment = Alignment.Start) {
                Email(loginViewModel.email)

                Spacer(modifier = Modifier.height(20.dp))

                Password(loginViewModel.password)
            }

            Spacer(modifier = Modifier.height(32.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Keyed remember keeps the click lambda stable, so LoginButton is not handed a new
                // instance on every recomposition.
                val loginClick : () -> Unit =remember(localFocusManager,swyxLoginActivity,context) {
                    {
                        this@SwyxLoginActivity.loginClick(localFocusManager, swyxLoginActivity, context)
                    }
                }

                LoginButton(isButtonEnable, loginClick)
            }

            // Reading the state here recomposes the screen when SSO visibility changes; while
            // hidden, the SSO section and its spacer are not composed.
            if (isSsoLoginVisible.value) {
                Spacer(modifier = Modifier.height(24.dp))

                val onSsoLoginClick: () -> Unit = remember(localFocusManager,swyxLoginActivity,context) {
                    {
                        this@SwyxLoginActivity.ssoLoginClick(
                            localFocusManager,
                            swyxLoginActivity,
                            context
                        )
                    }
                }

                SsoLoginSection(isSsoProcessing, onSsoLoginClick)
            }

            Spacer(modifier = Modifier.height(24.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.Start
            ) {
                ServerSettingsAction(navHostController,  isErrMsgVisible)
            }

            Spacer(modifier = Modifier.height(24.dp))

            val interactionSource = NoRippleInteractionSource()
            val forgotPasswordClick: () -> Unit = remember(localFocusManager,swyxLoginActivity,loginViewModel,navHostController) {
                {
                    this@SwyxLoginActivity.forgotPasswordClick(localFocusManager, swyxLoginActivity, loginViewModel, navHostController)
                }
            }

            TextButton(
                onClick = forgotPasswordClick,
                interactionSource = interactionSource
            ) {
                loginLabelContent(swyxLoginActivity = swyxLoginActivity)
            }

            Spacer(modifier = Modifier.height(16.dp))
        }
    }


}
