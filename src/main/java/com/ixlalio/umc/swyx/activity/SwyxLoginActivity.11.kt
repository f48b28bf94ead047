package com.ixlalio.umc.swyx.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.MutableLiveData
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.sip.SIPListener
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.swyx.viewmodel.SwyxLoginViewModel

/**
 * Login screen that receives auth, username and SIP callbacks through the interfaces it
 * implements.
 */
class SwyxLoginActivity : AppCompatGridActivity(),
    AuthListener,
    GetUsernameCallback,
    SIPListener {

    /**
     * Must be assigned before Password composes or any email helper runs, or the access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: SwyxLoginViewModel
    /**
     * Held as Compose state so readers recompose when it changes; an email edit always resets it
     * to true.
     */
    private val isSupportedServerVersion = mutableStateOf(true)

    /**
     * These helpers get the activity as a parameter because the companion has no access to
     * instance members.
     */
    companion object {

        // Clear button shown in the email field while it holds non-blank text
        @Composable
        private fun emailClearButton(
            data: MutableLiveData<String>,
            activity: SwyxLoginActivity,
        ) {
            // The current value is read directly rather than observed, so this button updates only
            // when the caller recomposes.
            val email = data.value.orEmpty()
            if (email.isNotBlank()) {
                IconButton(
                    onClick = {
                        emailClear(data, activity)
                    },
                    content = {
                        Icon(
                            painter = painterResource(com.galvevik.vera.R.drawable.ic_close),
                            contentDescription = "clear",
                            tint = AppTheme.colors.neutral.color600.value.toColor(),
                        )
                    }
                )
            }
        }

        private fun emailClear(
            data: MutableLiveData<String>,
            activity: SwyxLoginActivity,
        ) {
            // Clearing the email also clears any shown error, so a stale message never outlives
            // the text it was about.
            data.value = ""
            activity.viewModel.errorMessage.value = ""
        }

        // Hides the keyboard when a controller exists; a null controller does nothing.
        private fun emailImeHide(controller: SoftwareKeyboardController?, actions: KeyboardActionScope) {
            controller?.hide()
        }

        private fun emailChanged(
            data: MutableLiveData<String>,
            activity: SwyxLoginActivity,
            it: String
        ) {
            data.value = it.replace(Regex("[\n\r]"), "")
            activity.viewModel.errorMessage.value = ""
            activity.isSupportedServerVersion.value = true
        }
    }

    @Composable
    fun Password(password: MutableLiveData<String>) {
        val keyboardController = LocalSoftwareKeyboardController.current
        // Survives configuration changes; the field starts with the password hidden.
        var passwordVisibleState by rememberSaveable { mutableStateOf(false) }
        val passwordVisibleIcon = if (passwordVisibleState) {
            com.galvevik.vera.R.drawable.icon_view_visibility_off
        } else {
            com.galvevik.vera.R.drawable.icon_view_visibility_on
        }
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Password",
                style = MaterialTheme.typography.body2,
                color = AppTheme.colors.neutral.color900.value.toColor(),
            )
            Spacer(modifier = Modifier.height(8.dp))
            val shape = RoundedCornerShape(16.dp)
            // Line breaks are stripped on display as well as on input, so a value set elsewhere
            // still fits the single-line field.
            val value = password.observeAsState().value.orEmpty().replace(Regex("[\n\r]"), "")
            // errorMessage must already hold a non-null value here, or the !! throws. The field is
            // marked as an error only when a message is present and authError() is also true.
            val isApplicationError = viewModel.errorMessage.value!!.isNotEmpty() && authError()
            // Any edit clears the error, which drops the error highlight on the next composition.
            OutlinedTextField(
                value = value,
                onValueChange = {
                    password.value = it.replace(Regex("[\n\r]"), "")
                    viewModel.errorMessage.value = ""
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                textStyle = MaterialTheme.typography.body1,
                leadingIcon = {
                    Icon(
                        painterResource(com.galvevik.vera.R.drawable.icon_view_padlock),
                        contentDescription = "",
                        tint = AppTheme.colors.neutral.color900.value.toColor()
                    )
                },
                trailingIcon = {

                        IconButton(onClick = { passwordVisibleState = !passwordVisibleState }
                        ) {
                            Icon(
                                painter = painterResource(passwordVisibleIcon),
                                contentDescription = "",
                                tint = AppTheme.colors.neutral.color600.value.toColor()
                            )
                        }
                },
                visualTransformation = if (passwordVisibleState) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        keyboardController?.hide()
                    }
                ),
                isError = isApplicationError,
                singleLine = true,
                shape = shape,
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    textColor = AppTheme.colors.neutral.color900.value.toColor(),
                    focusedLabelColor = getPrimaryColor(),
                    backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
                    cursorColor = getPrimaryColor(),
                    focusedBorderColor = getPrimaryColor(),
                    unfocusedBorderColor = AppTheme.colors.neutral.color300.value.toColor(),
                    unfocusedLabelColor = AppTheme.colors.neutral.color600.value.toColor(),
                    trailingIconColor = AppTheme.colors.neutral.color600.value.toColor(),
                    leadingIconColor = AppTheme.colors.neutral.color600.value.toColor()
                ),
            )
        }
    }
}
