package com.ixlalio.umc.swyx.activity

import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.notification.ChatNotificationSettings
import com.galvevik.vera.grid.sip.SIPListener
import com.galvevik.vera.swyx.entity.model.ServerLoginData
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.datastorage.ServerLoginDataProvider
import com.galvevik.vera.swyx.tools.PreferencesManagerImpl
import com.ixlalio.umc.swyx.chat.stepping_stone.GridConnectionManager
import com.ixlalio.umc.swyx.viewmodel.SwyxLoginViewModel
import com.ixlalio.umca.App
import kotlinx.coroutines.launch

/**
 * Swyx login screen, including the SSO login flow.
 */
class SwyxLoginActivity :
    AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {


    companion object {
        private val TAG = SwyxLoginActivity::class.java.simpleName
    }
    private lateinit var prefs: SharedPreferences
    internal lateinit var viewModel: SwyxLoginViewModel
    private lateinit var isAuthError: MutableState<Boolean>
    /**
     * Checks run in order: provider error, then missing code, then state. Every early exit clears
     * the loading flag that is set first.
     */
    private fun handleSsoCallback(uri: Uri) {
        viewModel.isLoading.value = true

        val error = uri.getQueryParameter("error")
        val errorDescription = uri.getQueryParameter("error_description")
        val code = uri.getQueryParameter("code")
        val returnedState = uri.getQueryParameter("state")
        Log.d(TAG, "SSO callback received: codePresent=${!code.isNullOrBlank()}, error=$error")

        if (!error.isNullOrBlank()) {
            isAuthError.value = false
            stopSsoLoading()
            Log.w(TAG, "SSO callback error: error=$error, description=$errorDescription")
            // Shows the provider's description when present, otherwise the raw error code.
            viewModel.errorMessage.value = errorDescription ?: error
            return
        }

        if (code.isNullOrBlank()) {
            isAuthError.value = false
            stopSsoLoading()
            viewModel.errorMessage.value = "SSO login failed"
            return
        }

        if (!isExpectedSsoState(returnedState)) {
            isAuthError.value = false
            stopSsoLoading()
            viewModel.errorMessage.value = "SSO login failed"
            Log.w(TAG, "SSO callback state mismatch")
            return
        }

        handleSsoAuthorizationCode(code)
    }

    /**
     * Reads and removes the stored state before comparing, so each saved state answers at most one
     * callback, including one that fails the check. A blank or missing returned state never
     * matches.
     */
    private fun isExpectedSsoState(returnedState: String?): Boolean {
        val expectedState = prefs.getString("swyx_sso_state", null)
        prefs.edit().remove("swyx_sso_state").apply()
        return !returnedState.isNullOrBlank() && returnedState == expectedState
    }

    private fun handleSsoAuthorizationCode(code: String) {
        Log.d(TAG, "SSO authorization code received")
        lifecycleScope.launch {
            try {
                // Runs before the token exchange, so it takes effect even when the exchange or the
                // rest of the login fails.
                ChatNotificationSettings.resetForLogin()
                val tokenResponse = exchangeSsoCodeForAccessToken(code)
                // A null response and a response without a usable access token are both treated as
                // a failed exchange.
                if (tokenResponse == null || tokenResponse.accessToken.isNullOrBlank()) {
                    isAuthError.value = false
                    stopSsoLoading()
                    return@launch viewModel.errorMessage.setValue("SSO token exchange failed")
                }
                val accessToken = tokenResponse.accessToken
                val refreshToken = tokenResponse.refreshToken
                val expiresInSeconds = tokenResponse.expiresIn
                Log.d(TAG, "SSO accessToken claims=${jwtClaimSummary(tokenResponse.accessToken)}")
                Log.d(TAG, "SSO idToken claims=${jwtClaimSummary(tokenResponse.idToken)}")

                if(accessToken.isNullOrBlank()){
                    isAuthError.value = false
                    stopSsoLoading()
                    return@launch  viewModel.errorMessage.setValue("SSO token exchange failed")
                }

                val loginData: ServerLoginData =
                    ServerLoginDataProvider.getSwyxLoginData(this@SwyxLoginActivity)
                // Prefers the external server URL and falls back to the internal one only when the
                // external one is null or blank.
                val ssoServerUrl = loginData.serverExternal.takeUnless { it.isNullOrBlank() }
                    ?: loginData.serverInternal
                if (ssoServerUrl.isNullOrBlank()) {
                    PreferencesManagerImpl(App.appContext).setSignedIn(false)
                    clearSsoSession()
                    viewModel.errorMessage.setValue("SSO login failed")
                    stopSsoLoading()
                    Log.w(TAG, "SSO failed: missing saved server URL")
                    return@launch
                }

                // True exactly when the external URL was the one chosen above.
                val success = loginData.serverExternal.isNullOrBlank().not()

                val username = SwyxLoginManager.completeSsoLoginFromEntraToken(
                    this@SwyxLoginActivity,
                    accessToken,
                    refreshToken,
                    expiresInSeconds,
                    ssoServerUrl,
                    success
                )
                // A null or blank username means the Swyx login did not complete, so the signed-in
                // flag and the SSO session are cleared.
                if (!username.isNullOrBlank()) {
                    PreferencesManagerImpl(App.appContext).setSignedIn(true)
                    markSsoSessionActive()
                    viewModel.refreshSipRegistrationToken()
                    GridConnectionManager.connectGrid(
                        this@SwyxLoginActivity.grid,
                        username,
                        {
                            // Both grid callbacks switch to the UI thread before changing loading
                            // state, error text or the activity.
                            runOnUiThread {
                                stopSsoLoading()
                                // The grid is already connected at this point, so the main
                                // activity must not connect it again.
                                startMainActivity(connectGridBeforeStart = false)
                            }

                        },
                        {
                            runOnUiThread {
                                stopSsoLoading()
                                Log.w(TAG, "SSO stepping-stone login failed", it)
                                PreferencesManagerImpl(App.appContext).setSignedIn(false)
                                clearSsoSession()
                                viewModel.errorMessage.value = "SSO login failed"
                            }
                        }
                    )
                } else {
                    PreferencesManagerImpl(App.appContext).setSignedIn(false)
                    clearSsoSession()
                    viewModel.errorMessage.value = "SSO login failed"
                    stopSsoLoading()
                }
            } catch (e: Exception) {
                isAuthError.value = false
                stopSsoLoading()
                PreferencesManagerImpl(App.appContext).setSignedIn(false)
                clearSsoSession()
                Log.e(TAG, "SSO login failed", e)
                viewModel.errorMessage.value = "SSO login failed"
            }
        }
    }

    /**
     * Returns the decoded payload, which is the second dot-separated segment. It returns "null"
     * for a blank token and "invalid" when there are fewer than two segments. For "h.p.s" only "p"
     * is decoded, as unpadded URL-safe Base64.
     */
    private fun jwtClaimSummary(token: String?): String {
        if (token.isNullOrBlank()) return "null"

        return try {
            val parts = token.split(".")
            if (parts.size < 2) return "invalid"

            val payload = parts[1]
            val decoded = Base64.decode(
                payload,
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )
            String(decoded, Charsets.UTF_8)
        } catch (e: Exception) {
            "decode failed: ${e.message}"
        }
    }

}
