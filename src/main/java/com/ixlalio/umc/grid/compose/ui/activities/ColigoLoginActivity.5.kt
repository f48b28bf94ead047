package com.ixlalio.umc.grid.compose.ui.activities

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.MutableLiveData

import com.galvevik.vera.R
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.sip.SIPListener
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel

class ColigoLoginActivity : AppCompatGridActivity(), AuthListener,
    GetUsernameCallback, SIPListener {

    private lateinit var viewModel: LoginViewModel

    /**
     * A plain field, not remembered or saved, so a recreated activity starts with no auth error
     * shown.
     */
    private var isAuthError: MutableState<Boolean> = mutableStateOf(false)

    companion object {
        // Shared by the email field; it takes the activity explicitly because a companion function
        // has no receiver for the private state it resets.
        private fun onEmailChanged(
            email: MutableLiveData<String>,
            activity: ColigoLoginActivity,
            it: String,
        ) {
            // Removing line breaks from login string
            email.value = it.replace(Regex("[\n\r]"), "")
            // Editing the login clears both error sources, so the error styling disappears as soon
            // as the user types again.
            activity.isAuthError.value = false
            activity.viewModel.errorMessage.value = ""
        }

        // Alias for value, so the visibility toggle reads as intent at the call sites; reading and
        // writing it still goes through Compose state.
        private var MutableState<Boolean>.isPasswordVisible
            get() = value
            set(value) {
                this.value = value
            }
    }

    /**
     * The error outline needs both a non-empty view model message and authError(). The Done key
     * only hides the keyboard and does not submit the login.
     */
    @Composable
    fun Password(
        password: MutableLiveData<String>,
    ) {
        val keyboardController = LocalSoftwareKeyboardController.current
        // rememberSaveable keeps the reveal choice across configuration changes such as rotation.
        val showPassword = rememberSaveable { mutableStateOf(false) }
        // The icon shows the action a tap performs: while the password is visible it offers
        // "visibility off", and the reverse.
        val showPasswordIcon =
            if (showPassword.isPasswordVisible) R.drawable.icon_view_visibility_off else R.drawable.icon_view_visibility_on
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Password",
                color = AppTheme.colors.neutral.color900.value.toColor(),
                style = MaterialTheme.typography.body2
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Line breaks are also stripped on display, e.g. "ab\ncd" shows as "abcd"; an unset
            // LiveData shows as an empty field.
            OutlinedTextField(
                value = password.observeAsState().value?.replace(Regex("[\n\r]"), "") ?: "",
                onValueChange = {
                    onPasswordChanged(
                        password,
                        this,
                        it
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                textStyle = MaterialTheme.typography.body1.copy(AppTheme.colors.neutral.color900.value.toColor()),
                leadingIcon = {
                    Icon(Icons.Filled.Lock, contentDescription = null)
                },
                trailingIcon = {
                    IconButton(onClick = { showPassword.isPasswordVisible = !showPassword.isPasswordVisible }) {
                        // Tinted with the primary color to match the cursor and the focused
                        // border.
                        Icon(
                            painterResource(id = showPasswordIcon),
                            null,
                            Modifier.size(18.dp),
                            tint = getPrimaryColor()
                        )
                    }
                },
                isError = viewModel.errorMessage.value.isNotEmpty() && authError(),
                visualTransformation = if (showPassword.isPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = {
                    keyboardController?.hide()
                }),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    textColor = AppTheme.colors.neutral.color900.value.toColor(),
                    backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
                    cursorColor = getPrimaryColor(),
                    focusedBorderColor = getPrimaryColor(),
                    unfocusedBorderColor = AppTheme.colors.neutral.color300.value.toColor(),
                    errorBorderColor = AppTheme.colors.system.colorError.main.value.toColor(),
                    placeholderColor = AppTheme.colors.neutral.color600.value.toColor(),
                    trailingIconColor = getPrimaryColor(),
                    focusedLabelColor = getPrimaryColor(),
                    unfocusedLabelColor = AppTheme.colors.neutral.color600.value.toColor(),
                    leadingIconColor = AppTheme.colors.neutral.color600.value.toColor()
                )
            )
        }
    }
}
