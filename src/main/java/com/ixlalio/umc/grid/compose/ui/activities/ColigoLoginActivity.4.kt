package com.ixlalio.umc.grid.compose.ui.activities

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
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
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

class ColigoLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback,
    SIPListener {

    private lateinit var viewModel: LoginViewModel

    // Seven taps in a row open the developer menu.
    private fun onDevMenuTap(navController: NavHostController, tapCount: MutableState<Int>) {
        tapCount.value = tapCount.value + 1
        // The counter is reset only on reaching seven, so taps are never forgotten in between.
        // After navigating, another seven taps are needed to open the menu again.
        if (tapCount.value == 7) {
            navController.navigate("dev_menu")
            tapCount.value = 0
        }
    }

    /**
     * The keyboard is hidden before login starts. A null controller is allowed and just skips the
     * hide.
     */
    private fun onLoginClick(keyboardController: SoftwareKeyboardController?) {
        keyboardController?.hide()
        doLogin()
    }

    /**
     * The keyboard is hidden first here too, before the operator reset page opens.
     */
    private fun onPasswordResetClick(keyboardController: SoftwareKeyboardController?) {
        keyboardController?.hide()
        openOperatorPasswordResetPage()
    }

    @Composable
    private fun RowScope.PasswordResetLinkText() {
        Text(
            stringResource(R.string.login_sspr_link),
            color = getPrimaryColor(),
            style = MaterialTheme.typography.body1
        )
    }

    @Composable
    fun Email(email: MutableLiveData<String>) {
        val keyboardController = LocalSoftwareKeyboardController.current

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Username",
                style = MaterialTheme.typography.body2,
                color = AppTheme.colors.neutral.color900.value.toColor()
            )
            Spacer(modifier = Modifier.height(8.dp))

            val shape = RoundedCornerShape(16.dp)
            // A null LiveData value shows as an empty field, and CR or LF characters are stripped
            // from what is displayed, so pasted "user\n" appears as "user". The LiveData keeps the
            // raw value until the next edit writes back the displayed text.
            val emailText: String = email.observeAsState().value.orEmpty().replace("[\n\r]".toRegex(), "")
            // Every keystroke stores the new text and asks the view model to refresh the username
            // error.
            OutlinedTextField(
                value = emailText,
                onValueChange = {
                    email.value = it
                    viewModel.showUsernameError()
                },
                modifier = Modifier
                    .testTag("emailField")
                    .fillMaxWidth()
                    .height(56.dp),
                textStyle = MaterialTheme.typography.body1.copy(color = AppTheme.colors.neutral.color900.value.toColor()),
                leadingIcon = {
                    Icon(Icons.Default.Person, contentDescription = null)
                },
                trailingIcon = {
                    if ((email.value.orEmpty()).isNotBlank()) {
                        // The clear button appears only for non-blank text. It also empties
                        // errorMessage, which turns off isError below.
                        IconButton(onClick = {
                            email.value = ""
                            viewModel.errorMessage.value = ""
                        }) {
                            Icon(Icons.Default.Clear, contentDescription = null)
                        }
                    }
                },
                isError = (viewModel.errorMessage.value.isNotEmpty() && authError()),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = {
                    keyboardController?.hide()
                }),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    textColor = AppTheme.colors.neutral.color900.value.toColor(),
                    backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
                    cursorColor = getPrimaryColor(),
                    focusedBorderColor = getPrimaryColor(),
                    unfocusedBorderColor = AppTheme.colors.neutral.color300.value.toColor(),
                    errorBorderColor = AppTheme.colors.system.colorError.main.value.toColor(),
                    leadingIconColor = AppTheme.colors.neutral.color600.value.toColor(),
                    trailingIconColor = AppTheme.colors.neutral.color900.value.toColor(),
                    focusedLabelColor = getPrimaryColor(),
                    unfocusedLabelColor = AppTheme.colors.neutral.color600.value.toColor(),
                    placeholderColor = AppTheme.colors.neutral.color600.value.toColor()
                ),
                singleLine = true,
                shape = shape,
            )
        }

    }

}
