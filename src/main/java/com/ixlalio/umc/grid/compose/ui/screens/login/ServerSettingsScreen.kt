/*
 * Shows a form for editing an internal and an external server address held as LiveData strings in
 * the LoginViewModel. Each text field observes both addresses and cleans what the user types. It
 * writes the result back to its own LiveData, sets the view model's errorMessage when both
 * addresses end up blank, then calls saveServerLoginData, in that order, on every edit and on
 * every clear. A warning line under each field and the error colors of both fields depend on the
 * same both-empty condition, so they appear and disappear together.
 */
package com.ixlalio.umc.grid.compose.ui.screens.login

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.components.BackArrowNavAppBar
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel
import com.ixlalio.umca.compose.theme.VeraTheme

@Composable
fun ServerSettingsScreen(loginViewModel: LoginViewModel, navController: NavController) {
    // The colors read from AppTheme.colors below come from the brand found for this build name;
    // VeraTheme wraps only the content column, not the top bar.
    AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
        Scaffold(
            topBar = {
                BackArrowNavAppBar(
                    title = stringResource(id = R.string.login_server_settings),
                    navController = navController,
                )
            },
            backgroundColor = AppTheme.colors.surface.base.value.toColor(),
        ) { paddingValues ->
            VeraTheme {
                // The controller can be null, which is why the click handler below calls hide with
                // a safe call.
                val keyboardController = LocalSoftwareKeyboardController.current
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .padding(top = 16.dp)
                        // Tapping outside the fields hides the keyboard, without a ripple
                        .composed {
                            // composed is needed so remember can be called while building this
                            // modifier; indication null removes the ripple.
                            clickable(
                                interactionSource = remember {
                                    // Remembered so recomposition reuses the same interaction
                                    // source instead of creating a new one each time.
                                    MutableInteractionSource()
                                },
                                indication = null,
                                onClick = { keyboardController?.hide() },
                            )
                        },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The field gets its own LiveData to write to and the view model to read the
                    // other address, set errorMessage and save.
                    InternalServer(loginViewModel.internalServer, loginViewModel)
                    // Each WarningText reads the same two values, so the warnings under both
                    // fields are always shown or hidden together.
                    WarningText(loginViewModel)

                    Spacer(modifier = Modifier.height(16.dp))

                    ExternalServer(loginViewModel.externalServer, loginViewModel)
                    WarningText(loginViewModel)

                    ServerSettingsText()
                }
            }
        }
    }
}

@Composable
fun InternalServer(
    internalServer: MutableLiveData<String>,
    viewModel: LoginViewModel,
) {
    // The initial value "" means the isBlank checks below never see null before the LiveData has a
    // value.
    val serverValue = internalServer.observeAsState("")
    val externalServer = viewModel.externalServer.observeAsState("")

    val context: Context = LocalContext.current
    // Read during composition, so it only affects colors; the click and edit handlers check the
    // values again when they run.
    val bothEmpty = serverValue.value.isBlank() && externalServer.value.isBlank()

    // The displayed value is cleaned too, so a stored address with a tab or newline is shown
    // without it.
    OutlinedTextField(
        value = sanitizeServerValue(serverValue.value),
        onValueChange = { value ->
            val sanitized = sanitizeServerValue(value)
            internalServer.value = sanitized
            viewModel.errorMessage.value = if (sanitized.isBlank() && externalServer.value.isBlank()) {
                // The check uses the freshly cleaned text rather than serverValue, which still
                // holds the old value until recomposition; for example typing only a tab cleans to
                // "", and with a blank external address the message is set.
                context.resources.getString(R.string.missing_server_settings_error)
            } else {
                ""
            }
            viewModel.saveServerLoginData()
        },
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .padding(vertical = 4.dp)
            .fillMaxWidth(),

        textStyle = MaterialTheme.typography.body1.copy(color = AppTheme.colors.neutral.color900.value.toColor()),
        label = { Text(text = stringResource(id = R.string.login_internal_server_text)) },
        trailingIcon = {
            if (serverValue.value.isNotBlank()) {
                // The clear button exists only while this field has non-blank text; clearing skips
                // cleaning and the error depends only on the other address.
                IconButton(onClick = {
                    internalServer.value = ""
                    viewModel.errorMessage.value = if (externalServer.value.isBlank()) {
                        context.resources.getString(R.string.missing_server_settings_error)
                    } else {
                        ""
                    }
                    viewModel.saveServerLoginData()
                }) {
                    // A null contentDescription leaves this icon without a spoken label for
                    // accessibility services.
                    Icon(Icons.Default.Clear, contentDescription = null)
                }
            }
        },
        isError = viewModel.serverSettingsError.value,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Done,
        ),
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = TextFieldDefaults.outlinedTextFieldColors(
            textColor = AppTheme.colors.neutral.color900.value.toColor(),
            backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
            cursorColor = AppTheme.colors.brand.color600.value.toColor(),

            focusedBorderColor = if (bothEmpty) {
                // Both fields turn red whenever both addresses are blank, whether or not isError
                // is set.
                AppTheme.colors.system.colorError.main.value.toColor()
            } else {
                AppTheme.colors.brand.color600.value.toColor()
            },

            unfocusedBorderColor = if (bothEmpty) {
                AppTheme.colors.system.colorError.main.value.toColor()
            } else {
                AppTheme.colors.neutral.color300.value.toColor()
            },

            focusedLabelColor = if (bothEmpty) {
                AppTheme.colors.system.colorError.main.value.toColor()
            } else {
                AppTheme.colors.brand.color600.value.toColor()
            },
            unfocusedLabelColor = if (bothEmpty) {
                AppTheme.colors.system.colorError.main.value.toColor()
            } else {
                AppTheme.colors.neutral.color600.value.toColor()
            },
        ),
    )
}

/**
 * Mirrors InternalServer with the two addresses swapped: it writes the external address and reads
 * the internal one only to decide the error message and colors.
 */
@Composable
fun ExternalServer(
    externalServer: MutableLiveData<String>,
    viewModel: LoginViewModel,
) {
    val serverValue = externalServer.observeAsState("")
    val internalServer = viewModel.internalServer.observeAsState("")

    val context: Context = LocalContext.current

    // Same condition as bothEmpty in InternalServer, so both fields switch colors at the same
    // time.
    val bothEmpty = internalServer.value.isBlank() && serverValue.value.isBlank()

    OutlinedTextField(
        value = sanitizeServerValue(serverValue.value),
        onValueChange = { value ->
            val sanitized = sanitizeServerValue(value)
            externalServer.value = sanitized
            viewModel.errorMessage.value = if (internalServer.value.isBlank() && sanitized.isBlank()) {
                // Example: internal address blank and the user deletes the last character here, so
                // sanitized is "" and the missing-settings message is stored.
                context.resources.getString(R.string.missing_server_settings_error)
            } else {
                ""
            }
            viewModel.saveServerLoginData()
        },
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .padding(top = 6.dp, bottom = 4.dp)
            .fillMaxWidth(),

        textStyle = MaterialTheme.typography.body1.copy(color = AppTheme.colors.neutral.color900.value.toColor()),
        label = { Text(text = stringResource(id = R.string.login_external_server_text)) },
        trailingIcon = {
            if (serverValue.value.isNotBlank()) {
                // After clearing this field, the message is set only if the internal address is
                // blank too.
                IconButton(onClick = {
                    externalServer.value = ""
                    viewModel.errorMessage.value = if (internalServer.value.isBlank()) {
                        context.resources.getString(R.string.missing_server_settings_error)
                    } else {
                        ""
                    }
                    viewModel.saveServerLoginData()
                }) {
                    Icon(Icons.Default.Clear, contentDescription = null)
                }
            }
        },
        isError = viewModel.serverSettingsError.value,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Done,
        ),
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = TextFieldDefaults.outlinedTextFieldColors(
            textColor = AppTheme.colors.neutral.color900.value.toColor(),
            backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
            cursorColor = AppTheme.colors.brand.color600.value.toColor(),

            focusedBorderColor = if (bothEmpty) {
                AppTheme.colors.system.colorError.main.value.toColor()
            } else {
                AppTheme.colors.brand.color600.value.toColor()
            },

            unfocusedBorderColor = if (bothEmpty) {
                AppTheme.colors.system.colorError.main.value.toColor()
            } else {
                AppTheme.colors.neutral.color300.value.toColor()
            },

            focusedLabelColor = if (bothEmpty) {
                AppTheme.colors.system.colorError.main.value.toColor()
            } else {
                AppTheme.colors.brand.color600.value.toColor()
            },
            unfocusedLabelColor = if (bothEmpty) {
                AppTheme.colors.system.colorError.main.value.toColor()
            } else {
                AppTheme.colors.neutral.color600.value.toColor()
            },
        ),
    )
}

/**
 * Shows the warning text in the error color when both addresses are empty, otherwise keeps it
 * invisible.
 */
@Composable
fun WarningText(loginViewModel: LoginViewModel) {
    // Alpha 0 hides the text but keeps its space, so the layout does not jump when the warning
    // toggles. These observeAsState calls have no initial value and yield null at first, which
    // isNullOrEmpty treats as empty. Unlike the fields' isBlank checks, isNullOrEmpty treats a
    // value of only spaces as filled, so the warning stays hidden while the fields may show error
    // colors.
    Column(
        modifier = Modifier
            .padding(start = 16.dp)
            .fillMaxWidth()
            .alpha(
                if (loginViewModel.externalServer.observeAsState().value.isNullOrEmpty()
                    && loginViewModel.internalServer.observeAsState().value.isNullOrEmpty()
                ) 1f else 0f,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        androidx.compose.material.Text(
            text = stringResource(id = R.string.server_settings_warning),
            color = AppTheme.colors.system.colorError.main.value.toColor(),
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Left,
            style = MaterialTheme.typography.body1,
        )
    }
}

@Composable
fun ServerSettingsText() {
    // Shows a fixed information text in the neutral color below both fields.
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 16.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        androidx.compose.material.Text(
            text = stringResource(id = R.string.server_settings_information),
            color = AppTheme.colors.neutral.color600.value.toColor(),
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Left,
            style = MaterialTheme.typography.body1,
        )
    }
}

/**
 * Removes every newline, carriage return and tab anywhere in the text, then trims both ends; inner
 * spaces stay. Example: " host\n:80\t " becomes " host:80 " and then "host:80".
 */
private fun sanitizeServerValue(value: String): String = value.replace(Regex("[\\n\\r\\t]"), "").trim()
