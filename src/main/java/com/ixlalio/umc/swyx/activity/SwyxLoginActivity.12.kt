package com.ixlalio.umc.swyx.activity

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.MutableLiveData
import com.galvevik.vera.R
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.sip.SIPListener
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.swyx.viewmodel.SwyxLoginViewModel
import com.ixlalio.umca.compose.theme.VeraTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SwyxLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {
    private lateinit var prefs: SharedPreferences

    lateinit var viewModel: SwyxLoginViewModel

    private var isAuthError: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Reset to true on every password edit.
     */
    private var isSupportedServerVersion: MutableState<Boolean> = mutableStateOf(true)


    @Composable
    private fun passwordIconButton(state: MutableState<Boolean>, icon: Int) {
        // Keyed on state, so the same click lambda is reused across recompositions until a
        // different state object is passed in.
        val onClick = remember(state) { { passwordToggleVisibility(state) } }
        IconButton(
            onClick = onClick,
            content = { passwordIcon(icon) }
        )
    }

    private fun passwordToggleVisibility(state: MutableState<Boolean>) {
        setPasswordVisible(state, !passwordVisible(state))
    }

    @Composable
    private fun passwordIcon(passwordVisibilityIcon: Int) {
        Icon(
            painterResource(id = passwordVisibilityIcon),
            null,
            tint = getPrimaryColor()
        )
    }

    /**
     * The controller can be null; then the IME Done action does nothing.
     */
    private fun hideKeyboardOnDone(
        keyboardController: SoftwareKeyboardController?,
        keyboardActionScope: KeyboardActionScope
    ) {
        keyboardController?.hide()
    }
    private fun passwordChanged(password: MutableLiveData<String>, newPassword: String){
        // Line breaks from paste or autofill are stripped, so "abc\r\n" is stored as "abc".
        password.value = newPassword.replace("[\n\r]".toRegex(), "")
        // Editing the password clears the previous error and the unsupported-version state, so
        // stale feedback disappears once the user retypes.
        viewModel.errorMessage.value = ""
        isSupportedServerVersion.value=true
    }
    @Preview(showBackground = true)
    @Composable
    fun DefaultPreview() {
        VeraTheme {
            LoginScreen()
        }
    }

    @Composable
    private fun LoginButton(enabled: Boolean, onClick: () -> Unit) {
        val buttonShape = RoundedCornerShape(28.dp)
        val buttonColors = ButtonDefaults.buttonColors(
            backgroundColor = getPrimaryColor(),
            contentColor = toColor(AppTheme.colors.neutral.color50.value),
            disabledBackgroundColor = toColor(AppTheme.colors.neutral.color300.value),
            disabledContentColor = toColor(AppTheme.colors.neutral.color500.value)
        )
        val buttonElevation = ButtonDefaults.elevation(
            defaultElevation = 0.dp
        )
        Button(onClick = onClick, modifier = Modifier
            .fillMaxWidth()
            .height(56.dp), enabled = enabled, elevation = buttonElevation, shape = buttonShape, colors = buttonColors
        ) {
            // An explicit Text colour overrides the Button's content colour, so the disabled
            // colour has to be chosen here as well.
            Text(
                text = stringResource(R.string.login),
                style = MaterialTheme.typography.button,
                color = if (enabled) toColor(AppTheme.colors.neutral.color50.value) else toColor(AppTheme.colors.neutral.color500.value),
                fontWeight = FontWeight.Bold
            )
        }
    }

    override fun onConnected() {
        Log.v(TAG, "AuthListener: Connected")
    }

    override fun onConnecting() {
        Log.v(TAG, "AuthListener: onConnecting")
    }

    override fun onDisconnected() {
        Log.v(TAG, "AuthListener: onDisconnected")
    }

    override fun onError(error: GridError?) {
        Log.e(TAG, "AuthListener error: ${error?.errorMessage}")
        // onError can arrive off the main thread, so the Compose state and LiveData updates are
        // posted to Main.
        CoroutineScope(Dispatchers.Main).launch {
            // While isAuthError is set, later errors leave the shown message unchanged.
            if (isAuthError.value) {
                return@launch
            }
            isAuthError.value = false
            // A null error or a null errorMessage shows the fallback text "Server error".
            viewModel.errorMessage.value = error?.errorMessage ?: "Server error"
        }
    }

    // Fixed colour for the neutral flavor while the first run has not completed
    @Composable
    private fun getPrimaryColor(): Color {
        if ("swyx".contains("neutral", true) && prefs.getBoolean("first_run_key", true)) {
            return Color(0xFF00B37D)
        }
        return toColor(AppTheme.colors.brand.color600.value)
    }

    /**
     * Counterpart of getPrimaryColor for tints, using the lighter 300 brand shade.
     */
    @Composable
    private fun getTintColor(): Color {
        if ("swyx".contains("neutral", true) && prefs.getBoolean("first_run_key", true)) {
            return Color(0xFF9BDCC1)
        }
        return toColor(AppTheme.colors.brand.color300.value)
    }
}
