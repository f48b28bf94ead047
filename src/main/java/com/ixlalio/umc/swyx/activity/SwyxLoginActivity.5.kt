package com.ixlalio.umc.swyx.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.lifecycleScope
import com.galvevik.vera.R
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.sip.SIPListener
import com.galvevik.vera.swyx.login.SwyxSsoConfigStore
import com.ixlalio.umc.grid.compose.ui.components.AppAlertDialog
import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxLoginViewModel
import com.ixlalio.umc.utils.common.managers.Permission
import java.util.UUID
import kotlinx.coroutines.launch

class SwyxLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {

    private var showDialog = false

    internal lateinit var viewModel: SwyxLoginViewModel
    private lateinit var isAuthError: MutableState<Boolean>
    private lateinit var prefs: SharedPreferences
    private var isSsoLoginInProgress = false

    @Composable
    private fun LoginDialogHost() {
        when (val dialogState = activeDialog) {
            is LoginDialogState.LoginError -> {
                // An empty title becomes null so the dialog shows no title row.
                AppAlertDialog(
                    title = dialogState.title.takeIf { it.isNotEmpty() },
                    description = dialogState.description,
                    mainButtonText = stringResource(R.string.ok),
                    onMainButtonClick = { activeDialog = null },
                    onCancel = { activeDialog = null }
                )
            }

            LoginDialogState.BootPermissions -> BootPermissionsDialog()
            LoginDialogState.PermissionDenied -> PermissionDeniedDialog()
            null -> Unit
        }
    }

    @Composable
    private fun BootPermissionsDialog() {
        val applicationName = stringResource(R.string.application_name)
        val description = "${stringResource(R.string.modal_boot_permissions_text, applicationName)}\n${
            stringResource(
                R.string.modal_bluetooth_permissions_text,
                applicationName
            )
        }"

        // Both buttons lead to the permission request and outside taps are ignored, so the user
        // cannot skip it.
        AppAlertDialog(
            title = stringResource(R.string.modal_boot_permissions),
            description = description,
            mainButtonText = stringResource(R.string.local_contacts_disclosure_confirm),
            onMainButtonClick = {
                activeDialog = null
                Permission.requestBootPermissions(this@SwyxLoginActivity)
            },
            cancelText = stringResource(R.string.local_contacts_disclosure_cancel),
            onCancel = {
                activeDialog = null
                Permission.requestBootPermissions(this@SwyxLoginActivity)
            },
            dismissOnClickOutside = false
        )
    }

    @Composable
    private fun PermissionDeniedDialog() {
        AppAlertDialog(
            description = stringResource(R.string.permission_critical_text),
            mainButtonText = stringResource(R.string.permission_critical_ok),
            onMainButtonClick = {
                activeDialog = null
                showDialog = false
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // The package URI opens this app's own settings page rather than the general
                    // list.
                    data = Uri.fromParts("package", packageName, null)
                }
                startActivity(intent)
            },
            cancelText = stringResource(R.string.permission_critical_cancel),
            onCancel = {
                activeDialog = null
                showDialog = false
                finish()
            },
            dismissOnClickOutside = false
        )
    }


    /** Forwards network state changes to the login view model */
    private fun observeNetworkStateFlow(loginViewModel: LoginViewModel) {
        // Collection stops when the lifecycle is destroyed, so no manual cancel is needed.
        lifecycleScope.launch {
            networkViewModel.networkStatus.collect { isConnected ->
                loginViewModel.isNetworkAvailable.value = isConnected
            }
        }
    }

    private fun launchSsoLogin(context: Context) {
        val ssoConfigStore = SwyxSsoConfigStore(context)
        val authorizationEndpoint = ssoConfigStore.getAuthorizationEndpoint()
        val applicationId = ssoConfigStore.getApplicationId()
        // Nothing is stored and loading is not started when either value is missing, so no
        // half-started login is left behind.
        if (authorizationEndpoint.isNullOrBlank() || applicationId.isNullOrBlank()) {
            // This is a configuration problem, not a credential failure, so the auth-error flag is
            // cleared.
            isAuthError.value = false
            viewModel.errorMessage.value = "SSO login is not available"
            return
        }

        val scope =
            "openid profile email offline_access api://$applicationId/SwyxWare"

        // Fresh values per attempt. The state is echoed back on the redirect so the reply can be
        // matched to this request, and the nonce is bound into the issued ID token.
        val state = UUID.randomUUID().toString()
        val nonce = UUID.randomUUID().toString()
        val codeVerifier = generateCodeVerifier()
        val codeChallenge = generateCodeChallenge(codeVerifier)

        // State and verifier go to prefs because the reply arrives later through the redirect,
        // possibly in a new activity instance. The PKCE code exchange needs the exact verifier
        // whose challenge is sent below.
        prefs.edit()
            .putString("swyx_sso_state", state)
            .putString("swyx_sso_code_verifier", codeVerifier)
            .apply()

        Log.i(TAG, "SSO authorizationEndpoint=$authorizationEndpoint")
        Log.i(TAG, "SSO applicationId=$applicationId")
        Log.i(TAG, "SSO scope requested: $scope")

        // Set before handing off to the browser so the screen stays in the loading state while the
        // user is away.
        isSsoLoginInProgress = true
        viewModel.isLoading.value = true
        
        val ssoLoginUri = Uri.parse(authorizationEndpoint).buildUpon()
            .appendQueryParameter("client_id", applicationId)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("redirect_uri", getSsoRedirectUri())
            .appendQueryParameter("response_mode", "query")
            .appendQueryParameter("scope", scope)
            .appendQueryParameter("state", state)
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("code_challenge", codeChallenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()

        context.startActivity(Intent(Intent.ACTION_VIEW, ssoLoginUri))
    }

    private fun getSsoRedirectUri(): String {
        return "swyxware://auth"
    }

    private fun isSsoCallback(uri: Uri): Boolean {
        // Must match getSsoRedirectUri(); changing one without the other makes the redirect go
        // unrecognised.
        return uri.scheme == "swyxware" && uri.host == "auth"
    }

    companion object {
        private lateinit var TAG: String
    }
}
