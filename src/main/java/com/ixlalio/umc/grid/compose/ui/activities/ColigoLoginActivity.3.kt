package com.ixlalio.umc.grid.compose.ui.activities

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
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

class ColigoLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {

    // Login screen body: logo, terms, credential fields and the login actions.
    @Composable
    fun loginContentBody(
        activity: ColigoLoginActivity,
        model: LoginViewModel,
        navController: NavHostController
    ) {
        val keyboardController = LocalSoftwareKeyboardController.current

        Column(
            modifier = Modifier
                .fillMaxHeight()
                // Tapping the background hides the software keyboard.
                .composed {
                    // With indication = null, a background tap shows no visual feedback.
                    clickable(
                        indication = null,
                        interactionSource = remember { MutableInteractionSource() }
                    ) {
                        // The controller can be null, and then the tap does nothing.
                        keyboardController?.hide()
                    }
                },
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Held at this level so the count survives recomposition. The same state object is
            // handed to navigateFromLogin on every logo tap.
            val clickCount = remember { mutableStateOf(0) }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Keyed on navController only, so the lambda is rebuilt just when the controller
                // changes. clickCount needs no key because its remembered state object never
                // changes identity.
                val onLogoClick: () -> Unit =
                    remember(navController) { { navigateFromLogin(navController, clickCount) } }

                LogoAndCompanyName(true, onLogoClick)

                TermsAndConditions(activity.getPrimaryColor())

                Spacer(modifier = Modifier.height(32.dp))

                Column(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    activity.Email(model.email)
                    Spacer(modifier = Modifier.height(20.dp))
                    activity.Password(model.password)
                }
            }

            // observeAsState yields null until the LiveData has a value, and isNullOrEmpty treats
            // that null as empty. So the login button stays disabled until both fields hold text
            // and networkStatus is true.
            val enabled = !model.email.observeAsState().value.isNullOrEmpty() &&
                    !model.password.observeAsState().value.isNullOrEmpty() &&
                    model.networkStatus

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Rebuilt whenever keyboardController or activity changes, so the handler never
                // captures a stale controller.
                val onLoginClick: () -> Unit =
                    remember(keyboardController, activity) { { onLoginTapped(keyboardController, activity) } }
                activity.LoginButton(enabled, onLoginClick)
                Spacer(Modifier.height(16.dp))
                // This button calls onLoginPressed, not the onLoginTapped handler used by
                // LoginButton above.
                TextButton(
                    onClick = remember(keyboardController, activity) { { onLoginPressed(keyboardController, activity) } },
                    interactionSource = NoRippleInteractionSource(),
                ) {
                    loginButtonText(activity)
                }
            }
        }
    }
}
