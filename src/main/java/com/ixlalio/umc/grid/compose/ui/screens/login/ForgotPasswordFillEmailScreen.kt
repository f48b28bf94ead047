/*
 * Shows a form that asks for an email address, both to read it and to write it, through
 * loginViewModel.emailForgotPassword. No local state is kept for the email. The outer screen reads
 * that property, trimmed, to decide whether sending is allowed. ForgotPasswordEmailField writes
 * each edit back to it. The caller supplies isLoading and errorMessage, which disable the field,
 * swap the send button for a spinner and show an error line. Sending and returning are left to the
 * onSubmit and onReturnToLogin callbacks.
 */
package com.ixlalio.umc.grid.compose.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.components.BasicFilledButton
import com.ixlalio.umc.grid.compose.ui.components.BasicOutlinedButton
import com.ixlalio.umc.grid.compose.ui.components.BackArrowNavAppBar
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel

/**
 * Builds the reset screen from caller-supplied state. With the defaults (isLoading false,
 * errorMessage null), it shows the idle form with no error line and with the send button enabled
 * once a non-blank email is typed. The back arrow in the top bar is handed navController, while
 * the return button goes through onReturnToLogin instead.
 */
@Composable
fun ForgotPasswordFillEmailScreen(
    loginViewModel: LoginViewModel,
    navController: NavHostController,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onReturnToLogin: () -> Unit,
    onSubmit: (String) -> Unit
) {
    // Both colors are resolved once per composition. The background is applied to the Scaffold and
    // again to the inner Column, and the brand color is shared by both buttons and the spinner.
    val screenBackground = AppTheme.colors.surface.base.value.toColor()
    val brandColor = AppTheme.colors.brand.color600.value.toColor()

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            BackArrowNavAppBar(
                title = stringResource(R.string.forgot_password),
                navController = navController
            )
        },
        backgroundColor = screenBackground
    ) { innerPadding ->
        val email = loginViewModel.emailForgotPassword.trim()
        val isSubmitEnabled = email.isNotEmpty() && !isLoading
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(screenBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(32.dp))

            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.settings_reset_password_tip),
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.body1,
                    color = AppTheme.colors.neutral.color900.value.toColor()
                )

                Spacer(modifier = Modifier.height(32.dp))

                ForgotPasswordEmailField(
                    loginViewModel = loginViewModel,
                    enabled = !isLoading
                )

                // isNullOrBlank hides both the spacer and the text for null, "" or "   ". Inside
                // the branch, errorMessage is smart-cast to a non-null String for Text.
                if (!errorMessage.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = errorMessage,
                        modifier = Modifier.fillMaxWidth(),
                        color = AppTheme.colors.system.colorError.main.value.toColor(),
                        style = MaterialTheme.typography.body2
                    )
                }

                Spacer(modifier = Modifier.height(32.dp))

                // There are only two children here, so both sit on one centered row when they fit.
                // On narrow widths the second one wraps below, with 16dp between rows.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp, alignment = Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    maxItemsInEachRow = 2
                ) {
                    // The remember keys are isLoading and onReturnToLogin, so the lambda is
                    // rebuilt whenever either changes. This button is never disabled, so the guard
                    // is what ignores taps while a request is in flight.
                    BasicOutlinedButton(
                        onClick = remember(isLoading, onReturnToLogin) { { if (!isLoading) onReturnToLogin() } },
                        text = stringResource(R.string.return_to_login),
                        color = brandColor,
                        modifier = Modifier.height(60.dp).wrapContentWidth()
                    )

                    // The box is 60dp tall, matching the button heights, so swapping between
                    // spinner and button does not change the row height.
                    if (isLoading) {
                        Box(
                            modifier = Modifier.height(60.dp).width(80.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(32.dp),
                                color = brandColor,
                                strokeWidth = 3.dp
                            )
                        }
                    } else {
                        // email is a remember key so the stored lambda always captures the current
                        // trimmed value. Without that key, it would keep sending whatever email
                        // was present when it was first remembered. The isSubmitEnabled check
                        // repeats the enabled flag as a second guard.
                        BasicFilledButton(
                            onClick = remember(isSubmitEnabled, onSubmit, email) { { if (isSubmitEnabled) onSubmit(email) } },
                            text = stringResource(R.string.send),
                            enabled = isSubmitEnabled,
                            color = brandColor,
                            disableColor = AppTheme.colors.brand.color300.value.toColor(),
                            modifier = Modifier.height(60.dp).wrapContentWidth()
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders the labelled email input bound directly to loginViewModel.emailForgotPassword. When
 * enabled is false, the text, the leading icon and the clear button all switch to their disabled
 * look, and the clear button is hidden.
 */
@Composable
private fun ForgotPasswordEmailField(
    loginViewModel: LoginViewModel,
    enabled: Boolean
) {
    // The controller can be null when no software keyboard is available, which is why the Done
    // action calls hide through a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current
    
    val textFieldTextColor = AppTheme.colors.neutral.color900.value.toColor()
    // This neutral shade serves as the disabled text color and also as the leading icon tint when
    // the field is disabled.
    val textFieldTextDisableColor = AppTheme.colors.neutral.color500.value.toColor()
    val textFieldIconColor = AppTheme.colors.neutral.color600.value.toColor()
    // Used as the field's backgroundColor, so the input stands out from the screen surface.
    val textFieldContainerColor = AppTheme.colors.surface.contrast.value.toColor()
    val textFieldIndicatorColor = AppTheme.colors.brand.color600.value.toColor()
    val textFieldBorderColor = AppTheme.colors.neutral.color300.value.toColor()
    val textFieldPlaceholderColor = AppTheme.colors.neutral.color500.value.toColor()

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(id = R.string.hint_username),
            color = AppTheme.colors.neutral.color900.value.toColor(),
            style = MaterialTheme.typography.body2
        )
        
        Spacer(modifier = Modifier.height(8.dp))

        // The same 16dp shape is passed to the field so the border and the background share the
        // same corners.
        val shape = RoundedCornerShape(16.dp)
        val outlinedTextFieldColors = TextFieldDefaults.outlinedTextFieldColors(
            textColor = textFieldTextColor,
            disabledTextColor = textFieldTextDisableColor,
            backgroundColor = textFieldContainerColor,
            cursorColor = textFieldIndicatorColor,
            focusedBorderColor = textFieldIndicatorColor,
            unfocusedBorderColor = textFieldBorderColor,
            disabledBorderColor = textFieldBorderColor,
            leadingIconColor = textFieldIconColor,
            disabledLeadingIconColor = textFieldPlaceholderColor,
            trailingIconColor = textFieldIconColor,
            disabledTrailingIconColor = textFieldPlaceholderColor
        )

        // Line breaks are stripped so the field stays single-line
        val sanitizedUsername: String =
            loginViewModel.emailForgotPassword.replace(Regex("[\n\r]"), "")
        // The color is set on the style as well as in disabledTextColor, so the typed text dims
        // when the parent passes enabled = false.
        val textStyle = MaterialTheme.typography.body1.copy(
            color = if (enabled) textFieldTextColor else textFieldTextDisableColor
        )

        // isError stays false; errors are shown by the parent's separate error text, not by the
        // field's outline. The test tag lets UI tests find this field.
        OutlinedTextField(
            value = sanitizedUsername,
            onValueChange = remember(loginViewModel) {
                {
                    // Every edit is stripped before it is stored, so a pasted "a@b\r\nc" is saved
                    // as "a@bc". The lambda is remembered per loginViewModel, so a new view model
                    // instance gets a new writer.
                    loginViewModel.emailForgotPassword = it.replace(
                        Regex("[\n\r]"),
                        ""
                    )
                }
            },
            modifier = Modifier.testTag("forgotPasswordEmailField").fillMaxWidth().height(56.dp),
            enabled = enabled,
            readOnly = false,
            textStyle = textStyle,
            leadingIcon = {
                Icon(
                    painter = painterResource(id = R.drawable.ic_email),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (enabled) textFieldIconColor else textFieldTextDisableColor
                )
            },
            trailingIcon = {
                if (loginViewModel.emailForgotPassword.isNotBlank() && enabled) {
                    // Shown only when the stored value is non-blank and the field is enabled.
                    // Clearing sets the property to "", which also makes the parent's trimmed
                    // email empty and disables sending.
                    IconButton(
                        onClick = remember(loginViewModel) {
                            { loginViewModel.emailForgotPassword = "" }
                        }
                    ) {
                        // Unlike the leading icon, this one uses a string resource as its content
                        // description, so accessibility services can announce the clear action.
                        Icon(
                            painter = painterResource(R.drawable.icon_close),
                            contentDescription = stringResource(R.string.cancel),
                            tint = textFieldIconColor
                        )
                    }
                }
            },
            isError = false,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = remember(keyboardController) { { keyboardController?.hide() } }
            ),
            singleLine = true,
            shape = shape,
            colors = outlinedTextFieldColors
        )
    }
}
