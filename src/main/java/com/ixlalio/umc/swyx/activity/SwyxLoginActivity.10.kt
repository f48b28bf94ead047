package com.ixlalio.umc.swyx.activity

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavHostController
import com.galvevik.vera.R
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.sip.SIPListener
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxLoginViewModel

class SwyxLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {

    private lateinit var viewModel: SwyxLoginViewModel


    // Seven taps open the developer menu.
    private fun onSecretTap(navController: NavHostController, tapCount: MutableState<Int>) {
        // Reaching seven navigates and resets to zero, so the check uses == and the next seven
        // taps open the menu again.
        tapCount.value++
        if (tapCount.value == 7) {
            navController.navigate("dev_menu")
            tapCount.value = 0
        }
    }

    private fun loginClick(
        keyboardController: SoftwareKeyboardController?,
        activity: SwyxLoginActivity,
        context: Context
    ) {
        // The controller may be null, so hiding is skipped when none is available.
        keyboardController?.hide()
        // Loading is set before doLogin starts so the progress state shows at once. The SSO path
        // below leaves it untouched.
        activity.viewModel.isLoading().value = true
        activity.doLogin(context)
    }

    private fun ssoClick(
        keyboardController: SoftwareKeyboardController?,
        activity: SwyxLoginActivity,
        context: Context
    ) {
        keyboardController?.hide()
        activity.launchSsoLogin(context)
    }

    private fun forgotPasswordClick(
        keyboardController: SoftwareKeyboardController?,
        activity: SwyxLoginActivity,
        viewModel: LoginViewModel,
        navController: NavHostController
    ) {
        keyboardController?.hide()
        // Old reset state is cleared first so the forgot-password screen never opens on the
        // previous request's result.
        activity.viewModel.clearPasswordResetState()
        if (activity.viewModel.getEmailForgotPassword().isBlank()) {
            val raw = viewModel.getEmail().value.orEmpty()
            activity.viewModel.setEmailForgotPassword(raw.trim())
        }
        // launchSingleTop keeps a double tap from stacking a second copy of the destination.
        navController.navigate("forgot_fill_email_password") {
            launchSingleTop = true
        }
    }

    @Composable
    private fun RowScope.ssprLinkText(activity: SwyxLoginActivity) {
        Text(
            stringResource(R.string.login_sspr_link), color = activity.getPrimaryColor(),
            style = MaterialTheme.typography.body1
        )
    }


    /**
     * Username field. The shown value has \n and \r removed, so "a\nb" displays as "ab". The error
     * outline needs both a non-empty error message and authError() to be true.
     */
    @Composable
    fun Email(email: MutableLiveData<String>) {

        // Read here because a CompositionLocal can only be read during composition, not inside the
        // onDone lambda.
        val keyboardController = LocalSoftwareKeyboardController.current
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Username",
                color = AppTheme.colors.neutral.color900.value.toColor(),
                style = MaterialTheme.typography.body2
            )
            Spacer(
                modifier = Modifier
                    .height(8.dp)
            )
            // Single line text field for the username.
            OutlinedTextField(
                modifier = Modifier
                    .testTag("emailField")
                    .fillMaxWidth()
                    .height(56.dp),
                value = email.observeAsState().value.orEmpty().replace(Regex("[\n\r]"), ""),
                textStyle = MaterialTheme.typography.body1,
                onValueChange = { emailValueChanged(email, this@SwyxLoginActivity, it) },
                singleLine = true,
                leadingIcon = { Icon(imageVector = Icons.Filled.Person, contentDescription = null) },
                trailingIcon = { emailTrailingIcon(email, this@SwyxLoginActivity) },
                isError = viewModel.getErrorMessage().value
                    .isNotEmpty() && authError(),
                shape = RoundedCornerShape(16.dp),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done
                ),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    textColor = AppTheme.colors.neutral.color900.value.toColor(),
                    backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
                    cursorColor = getPrimaryColor(),
                    leadingIconColor = AppTheme.colors.neutral.color600.value.toColor(),
                    trailingIconColor = AppTheme.colors.neutral.color600.value.toColor(),
                    unfocusedBorderColor = AppTheme.colors.neutral.color300.value.toColor(),
                    focusedBorderColor = getPrimaryColor(),
                    focusedLabelColor = getPrimaryColor(),
                    unfocusedLabelColor = AppTheme.colors.neutral.color600.value.toColor(),
                ),
                keyboardActions = KeyboardActions(onDone = { emailKeyboardDone(keyboardController, this) }),
            )
        }
    }

}
