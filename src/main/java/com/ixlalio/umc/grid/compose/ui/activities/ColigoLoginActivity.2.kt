package com.ixlalio.umc.grid.compose.ui.activities

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import com.galvevik.vera.R
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.sip.SIPListener
import com.ixlalio.umc.grid.compose.ui.components.FullTopColoredInfoBannerBox
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel
import kotlinx.coroutines.launch

class ColigoLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {

    /**
     * The view model holding the login state.
     */
    lateinit var viewModel: LoginViewModel

    /**
     * Cleared together with the error message when the error banner is clicked.
     */
    val isAuthError: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Only its changes matter; they restart the effect that clears banner dismissal.
     */
    private val loginAttemptCounter: MutableState<Int> = mutableStateOf(0)

    /**
     * Opens the operator password reset page in a custom tab.
     */
    private fun openOperatorPasswordResetPage() {
        val customTabsIntent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .build()

        customTabsIntent.launchUrl(
            this,
            Uri.parse("https://operator.example/site/resetpasswordform"),
        )
    }

    private fun observeNetworkStateFlow(loginViewModel: LoginViewModel) {

        lifecycleScope.launch {
            getNetworkViewModel()
                .networkStatus
                .collect { isConnected -> loginViewModel.networkStatus = isConnected }
        }
    }

    @Composable
    fun LoginContent(loginViewModel: LoginViewModel, navController: NavHostController) {
        observeNetworkStateFlow(viewModel)

        val isConnected = loginViewModel.networkStatus
        // Set when the user dismisses the "no connection" banner
        var isBannerDismissed by remember { mutableStateOf(false) }

        // Order sets priority: the offline message wins over any login error, and an auth error
        // wins over the server message when both flags are set.
        val bannerText: String? =
            when {
                !isConnected -> stringResource(id = R.string.banner_no_connection)
                viewModel.errorMessage.value.length > 0 && authError() ->
                    stringResource(id = R.string.login_error_email)
                viewModel.errorMessage.value.length > 0 ->
                    stringResource(id = R.string.login_error_server)
                else -> null
            }

        val isBannerVisible = !isConnected

        // Once connected, dismissal is ignored: error banners stay up until clicked, and only the
        // offline banner can be hidden by dismissal.
        val isBannerDisplayed = (bannerText != null)
                && (isConnected || !isBannerDismissed)

        // Reset on reconnect so a later loss of connection shows the offline banner again.
        LaunchedEffect(isConnected) {
            if (isConnected) isBannerDismissed = false
        }

        // Every new login attempt makes a dismissed banner visible again.
        LaunchedEffect(loginAttemptCounter.value) { isBannerDismissed = false }

        // Keyed on connectivity so the lambda is rebuilt when the banner switches between the
        // offline and the error case.
        val onBannerClick: () -> Unit = remember(isBannerVisible) {
            {
                // Offline, a click only hides the banner; for a login error it clears the error
                // state, so bannerText becomes null.
                if (isBannerVisible) {
                    isBannerDismissed = true
                } else {
                    isAuthError.value = false
                    viewModel.errorMessage.value = ""
                }
            }
        }

        FullTopColoredInfoBannerBox(
            isBannerDisplayed,
            bannerText,
            AppTheme.colors.system.colorError.light.value.toColor(),
            AppTheme.colors.surface.base.value.toColor(),
            onBannerClick,
            0.dp,
            0.dp,
        ) { bannerPaddingModifier ->
            Scaffold(
                modifier = bannerPaddingModifier.fillMaxSize(),
                backgroundColor = AppTheme.colors.surface.base.value.toColor()
            ) { innerPadding ->
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    color = AppTheme.colors.surface.base.value.toColor(),
                ) {
                    loginSurfaceContent(loginViewModel, navController)
                }
            }
        }
    }

}
