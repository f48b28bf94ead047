package com.ixlalio.umc.swyx.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.sip.SIPListener
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umc.android_auto.utils.AutoEventManager
import com.ixlalio.umc.android_auto.utils.AutoMessageEvent
import com.ixlalio.umc.calls.SoftphoneWrapper
import com.ixlalio.umc.swyx.chat.stepping_stone.GridConnectionManager
import com.ixlalio.umc.swyx.viewmodel.SwyxLoginViewModel
import com.ixlalio.umc.utils.common.managers.Permission
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SwyxLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {

    internal lateinit var viewModel: SwyxLoginViewModel
    private lateinit var prefs: SharedPreferences
    private var mainActivityIntent: Intent? = null
    private var showDialog = false
    private val isAuthError = mutableStateOf(false)
    private val loginAttemptCounter = mutableStateOf(0)
    private var isSsoLoginInProgress = false

    /**
     * Synchronized together with the null check on mainActivityIntent, so the main screen is
     * started and this activity finished at most once. Repeated calls still send the Login event
     * and connect the grid before reaching that check.
     */
    @Synchronized
    private fun startMainActivity(hasToConnectGrid: Boolean) {
        AutoEventManager.sendEvent(AutoMessageEvent.Login)

        if (hasToConnectGrid) {
            GridConnectionManager.connectGrid(grid)
        }


        // A missing key defaults to true, so the first run counts as first. The flag is then
        // written once and never reset here.
        if (prefs.getBoolean(ROUTES.FIRST_APP_RUN_KEY, true)) {

            // commit() writes synchronously, so the flag is on disk before this activity finishes.
            prefs.edit().putBoolean(ROUTES.FIRST_APP_RUN_KEY, false).commit()
        }

        if (mainActivityIntent == null) {
            Log.d(TAG, "startMainActivity() called")
            mainActivityIntent = Intent(this, SwyxMainActivity::class.java)
            viewModel.isLoading().value = false
            startActivity(mainActivityIntent)
            finish()
        } else {
            Log.d(TAG, "startMainActivity() already called")
        }
    }

    private fun doLogin(context: Context) {
        isAuthError.value = false
        viewModel.errorMessage.value = ""

        // Increment the counter to trigger a new authentication attempt
        loginAttemptCounter.value += 1

        // Clears the SSO flag and the Entra refresh token before a new login, so an earlier SSO
        // session does not carry into this attempt.
        clearSsoSession()

        viewModel.login(context, prefs)
    }

    private fun authError(): Boolean {
        return isAuthError.value
    }

    private fun showLoginError(errorTitle: String, errorDescription: String) {
        setActiveDialog(LoginDialogState.LoginError(errorTitle, errorDescription))
    }

    private fun verifyBootPermissions() {
        // The boot permission dialog is skipped while any other dialog is active or after a
        // permission denial has been shown.
        if (!Permission.checkBootPermission(this) && !showDialog && getActiveDialog() == null) {
            setActiveDialog(LoginDialogState.BootPermissions)
        }
    }

    // Override the onRequestPermissionsResult method to handle the permission request result
    // Callback method called when the user responds to a permission request

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        deviceId: Int
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, deviceId)
        // Check if the request code matches the login permission request code
        if (requestCode == 5470) {
            // showDialog is never reset here, so the denial dialog appears at most once for this
            // activity.
            if (!showDialog) {
                // Loop through the requested permissions to check if all required permissions are granted
                for (x in permissions.indices) {
                    // If any permission is denied, show the permission denial notice dialog and log it to analytics
                    if ((grantResults[x] == PackageManager.PERMISSION_DENIED) && permissions[x] != Manifest.permission.BLUETOOTH_CONNECT) {
                        showDialog = true
                        Permission.logAnalytics(this, permissions[x])
                        break
                    }
                }

                if (showDialog) {
                    setActiveDialog(LoginDialogState.PermissionDenied)
                }
            }
        } else {
            // Log a warning if the request code does not match any of the expected codes
            Log.w(TAG, "Invalid permission request! this should never happens.")
        }
    }

    // Method to handle the registration status event received from the event bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(phoneStatus: Integer) {
        // The server user agent is forwarded only for statuses 1 and 99.
        if (phoneStatus.toInt() == 1
            || phoneStatus.toInt() == 99
        ) {
            Log.d(TAG, "Server user agent " + SoftphoneWrapper.serverUserAgent)
            getSwyxSoftPhoneViewModel().updateServerUserAgent(SoftphoneWrapper.serverUserAgent)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(softPhoneCustomError: SoftphoneWrapper.SoftphoneCustomError) {
        // Any custom softphone error resets the known server version to 0.
        getSwyxSoftPhoneViewModel().setSwyxServerVersion(0)

    }

    /**
     * Method that stops the phone.
     */
    private fun stopPhoneControl() {
        Log.d(TAG, "stopPhone()")
        SoftphoneWrapper.stopPhone()
    }


    override fun onUmcInstallationJoin() { /* Not used in this view */
    }

    override fun onNetworkDisconnected() {
    }

    override fun onGetUsername(username: String?) { /* Not used in this view */
    }

    object ROUTES {
        const val WELCOME = "welcome"
        const val LOGIN_ROUTE = "login"
        const val SERVER_SETTINGS_ROUTE = "server_settings"
        const val FORGOT_PASSWORD_ROUTE = "forgot_password"
        const val FORGOT_PASSWORD_FILL_EMAIL_ROUTE = "forgot_fill_email_password"
        const val DEV_MENU_ROUTE = "dev_menu"
        const val FIRST_APP_RUN_KEY: String = "first_run_key"
    }

    private interface LoginDialogState {
        data object PermissionDenied : LoginDialogState
        data object BootPermissions : LoginDialogState
        data class LoginError(
            val title: String,
            val description: String
        ) : LoginDialogState
    }

    private data class SsoTokenResponse(
        val accessToken: String?,
        val idToken: String?,
        val refreshToken: String?,
        val expiresIn: Long
    )

    private fun stopSsoLoading() {
        isSsoLoginInProgress = false
        viewModel.isLoading().value = false
    }

    private fun markSsoSessionActive() {
        // apply() writes asynchronously, unlike clearSsoSession, which commits before the token
        // reset.
        prefs.edit()
            .putBoolean("is_sso_session", true)
            .apply()
    }

    private fun clearSsoSession() {
        // commit() makes sure the cleared flag is stored before login starts.
        prefs.edit()
            .putBoolean("is_sso_session", false)
            .commit()
        SessionManager(this).resetEntraRefreshToken()
        Log.d(TAG, "SSO session cleared")
    }

    companion object {
        private val TAG = SwyxLoginActivity::class.java.simpleName
    }
}
