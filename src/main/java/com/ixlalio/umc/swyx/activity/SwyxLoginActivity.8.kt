/*
 * Builds the Swyx login screen as Compose UI inside an activity that also takes auth, username and
 * SIP callbacks. LoginContent wraps the screen in an error banner. Inside the banner it places a
 * scaffolded login card and, when loading, a dimming overlay with a spinner. Two view models are
 * used: the LoginViewModel parameter drives the wrapper and card, while the activity's own
 * viewModel supplies the error message and the loading state. The activity-level isAuthError flag
 * controls whether the banner shows.
 */
package com.ixlalio.umc.swyx.activity

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.navigation.NavHostController
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.sip.SIPListener
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxLoginViewModel

class SwyxLoginActivity : AppCompatGridActivity(),
    AuthListener, GetUsernameCallback,
    SIPListener {
    /**
     * Must be assigned before LoginContent runs, since both the dismiss handler and the loading
     * check read it; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: SwyxLoginViewModel
    /**
     * Kept as a Compose MutableState on the activity rather than remembered, so its value survives
     * recomposition and any change redraws the banner; it starts false, so the banner starts
     * hidden.
     */
    private var isAuthError: MutableState<Boolean> = mutableStateOf(false)

    companion object

    @Composable
    private fun LoginContent(
        viewModel: LoginViewModel,
        rememberMeChecked: Boolean,
        navController: NavHostController,
        isLoginActivityVisible: Boolean,
        context: Context
    ) {
        // Remembered per composition; isAnyOverlayVisible becomes true only through the dismiss
        // handler and is then passed down to LoginContentWrapper.
        var isAnyOverlayVisible by remember { mutableStateOf(false) }
        var isBannerExpanded by remember { mutableStateOf(false) }

        // Dismissing the error either opens the overlay or clears the auth error state
        val onAuthErrorDismissed = remember(isLoginActivityVisible) {
            {
                // Keying remember on isLoginActivityVisible rebuilds this lambda whenever the flag
                // changes, so the branch always tests the current value.
                if (isLoginActivityVisible) {
                    isAnyOverlayVisible = true
                } else {
                    // The flag and the message are cleared together, so the banner hides on the
                    // next recomposition without leaving a stale error text behind.
                    isAuthError.value = false
                    this@SwyxLoginActivity.viewModel.errorMessage.value = ""
                }
            }
        }

        // The content lambda receives a padding modifier from the banner and hands it to the
        // wrapper, which shifts the login content to make room for the banner.
        AuthErrorBanner(
            isVisible = isAuthError.value,
            isExpanded = isBannerExpanded,
            onExpandedChange = { isBannerExpanded = it },
            onDismiss = onAuthErrorDismissed
        ) { bannerPaddingModifier ->
            Box(modifier = Modifier.fillMaxSize()) {
                Scaffold(
                    backgroundColor = AppTheme.colors.surface.base.value.toColor()
                ) {
                    Surface(
                        modifier = Modifier.fillMaxSize().padding(it),
                        color = AppTheme.colors.surface.base.value.toColor()
                    ) {
                        // The trailing lambda gets a plain number, converted with .dp, as the
                        // width for LoginCard.
                        LoginContentWrapper(
                            modifier = bannerPaddingModifier,
                            viewModel = viewModel,
                            rememberMeChecked = rememberMeChecked,
                            navController = navController,
                            isLoginActivityVisible = isLoginActivityVisible,
                            context = context,
                            isAnyOverlayVisible = isAnyOverlayVisible
                        ) { targetWidth ->
                            LoginCard(
                                targetWidth = targetWidth.dp,
                                viewModel = viewModel
                            )
                        }
                    }
                }
                // This box is declared after the Scaffold in the same Box and also given zIndex
                // 10, so it draws over the login content; the 25% black background dims the screen
                // and covers it while loading.
                if (this@SwyxLoginActivity.viewModel.isLoading().value) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.25f))
                            .zIndex(10f),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = getPrimaryColor())
                    }
                }
            }
        }
    }
}
