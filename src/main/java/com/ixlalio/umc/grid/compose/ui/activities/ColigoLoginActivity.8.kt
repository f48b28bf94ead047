package com.ixlalio.umc.grid.compose.ui.activities

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.lifecycleScope
import com.galvevik.vera.R
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.notification.ChatNotificationSettings
import com.galvevik.vera.grid.sip.SIPListener
import com.ixlalio.umc.android_auto.utils.AutoEventManager
import com.ixlalio.umc.android_auto.utils.AutoMessageEvent
import com.ixlalio.umc.calls.PhoneControls
import com.ixlalio.umc.grid.compose.ui.components.AppAlertDialog
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel
import com.ixlalio.umc.utils.CallControlUIHelper
import com.ixlalio.umc.utils.common.Logger
import com.ixlalio.umc.utils.common.managers.Permission
import com.ixlalio.umca.compose.theme.VeraTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class ColigoLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {

    private var mainActivityIntent: Intent? = null

    private lateinit var mySharedPreferences: SharedPreferences

    private lateinit var prefs: SharedPreferences


    private var showDialog: Boolean = false

    lateinit var viewModel: LoginViewModel

    var isAuthError : MutableState<Boolean> = mutableStateOf(false)

    private var loginAttemptCounter: MutableState<Int> = mutableStateOf(0)

    private enum class LoginDialog {
        BOOT_PERMISSIONS,
        PERMISSION_DENIED,
        MISSING_MOBILE_SUBSCRIPTION,
        STORAGE_CHANGE_INFO,
    }


    @Composable
    private fun MissingMobileSubscriptionDialog() {
        val errorTitle = stringResource(id = R.string.error_dialog_500)
        val errorText = stringResource(id = R.string.mobile_subscription_missing)
        val okText = stringResource(id = R.string.ok)
        // remember(this) keeps one lambda instance across recompositions for this activity.
        val onDismiss = remember(this) {
            {
                // Clearing the dialog first lets the disconnect run with nothing on screen;
                // uninstall and disconnect happen only when a connection manager exists.
                activeDialog = null

                grid.connectionManager?.let { connectionManager ->
                    grid.installationManager.uninstall()
                    connectionManager.disconnect(MissingMobileSubscriptionDialogCallback(this))
                }
            }
        }

        AppAlertDialog(
            errorTitle,
            errorText,
            okText,
            onOk = onDismiss,
            dismissOnClickOutside = false
        )
    }

    @Composable
    private fun StorageChangeInfoDialog() {
        val errorTitle = stringResource(id = R.string.error_level_info)
        val errorText = stringResource(id = R.string.storage_change_info)
        val okText = stringResource(id = R.string.ok)
        val onDismiss = remember(this) {
            {
                // verifyBootPermissions only shows a dialog while activeDialog is null, so this
                // must be cleared before that call.
                activeDialog = null
                verifyBootPermissions()
            }
        }

        AppAlertDialog(
            errorTitle,
            errorText,
            okText,
            onOk = onDismiss,
            dismissOnClickOutside = false
        )
    }

    @Composable
    fun DefaultPreview() {
        VeraTheme {
            LoginScreen()
        }
    }

    companion object {
        /**
         * Reading TAG before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var TAG: String
    }



    override fun onConnected() {
        Log.v(TAG, "AuthListener: Connected")
        // A null email is stored as an empty string.
        val emailValue = (viewModel.email.value ?: "")
        mySharedPreferences.edit().putString("user_email", emailValue).apply()

    }

    override fun onConnecting() {
        Log.v(TAG, "AuthListener: onConnecting")
    }

    override fun onDisconnected() {
        Log.v(TAG, "AuthListener: onDisconnected")
    }

    override fun onError(error: GridError?) {
        Logger.e("AuthListener error: ${error?.errorMessage}")
        // launch on Dispatchers.Main runs later, so the log after it shows the error message from
        // before this error is handled.
        CoroutineScope(Dispatchers.Main).launch {
            onErrorCoroutine(error, this@ColigoLoginActivity)
        }
        Logger.e("error, view model value: ${viewModel.errorMessage.value}")
    }


    @Composable
    private fun getPrimaryColor(): Color {
        return run {
            if ("examplebrand".contains("neutral", ignoreCase = true)) {
                if (prefs.getBoolean("first_run_key", true)) {
                    return@run Color(0xFF00B37D)
                }
            }
            AppTheme.colors.brand.color600.value.toColor()
        }
    }

    @Composable
    private fun getTintColor(): Color {
        return run {
            if ("examplebrand".contains("neutral", ignoreCase = true)) {
                if (prefs.getBoolean("first_run_key", true)) {
                    return@run Color(0xFF9BDCC1)
                }
            }
            AppTheme.colors.brand.color300.value.toColor()
        }
    }

    @Synchronized
    private fun startMainActivity() {
        AutoEventManager.sendEvent(AutoMessageEvent.Login)
        if (prefs.getBoolean("first_run_key", true)) {
            // commit() writes the flag synchronously, so it is stored before this activity
            // finishes.
            prefs.edit().putBoolean("first_run_key", false).commit()
        }
        // Only the first call starts ColigoMainActivity and finishes this one; later calls only
        // log. @Synchronized keeps two concurrent callers from both passing this check.
        if (mainActivityIntent == null) {
            Log.d(TAG, "startMainActivity() called")
            mainActivityIntent = Intent(this, ColigoMainActivity::class.java)
            this.startActivity(mainActivityIntent)
            this.finish()
        } else {
            Log.d(TAG, "startMainActivity() already called")
        }
    }

    private fun doLogin() {
        // Clears the previous attempt's error state before a new attempt; the counter grows by one
        // per attempt.
        isAuthError.value = false
        viewModel.errorMessage.value = ""
        loginAttemptCounter.value += 1
        lifecycleScope.launch {

            // Chat notification settings are reset before connecting, then the Reach and portal
            // logins follow in order.
            ChatNotificationSettings.resetForLogin()

            grid.connectionManager.connect(viewModel.email.value, viewModel.password.value, "com.example.umca", "1.2.11")
            viewModel.performReachLogin()
            viewModel.performPortalLogin()
        }
    }



    private fun authError(): Boolean {
        return isAuthError.value
    }

    private fun verifyBootPermissions() {
        // Raised only when boot permission is missing, no denial dialog was flagged and no other
        // dialog is showing.
        if (!Permission.checkBootPermission(this) && !this.showDialog && activeDialog == null) {
            activeDialog = LoginDialog.BOOT_PERMISSIONS
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        deviceId: Int
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, deviceId)
        // Only results for request code 5470 are handled; any other code is just logged.
        if (requestCode == 5470) {
            // Once showDialog is set, later results skip the check, so the denial dialog is raised
            // at most once.
            if (!showDialog) {
                for (i in permissions.indices) {
                    // -1 is PackageManager.PERMISSION_DENIED. A denied BLUETOOTH_CONNECT does not
                    // trigger the dialog, and only the first other denied permission is logged.
                    if (grantResults[i] == -1 && permissions[i] != Manifest.permission.BLUETOOTH_CONNECT) {
                        showDialog = true
                        Permission.logAnalytics(this, permissions[i])
                        break
                    }
                }
                if(showDialog) {
                    activeDialog = LoginDialog.PERMISSION_DENIED
                }
            }
        } else {
            Logger.w("Invalid permission request! this should never happens.")
        }
    }

    private fun startPhoneControl() {
        Logger.i("Start PhoneControls")
        CallControlUIHelper.initialize()
        PhoneControls.getInstance()
        EventBus.getDefault().post(PhoneControls.EventControl("PCSLogIn", null))
    }

    private fun showLinkingSimWizardScreens() {
        // Opens the wizard only when the application holds a SIM ID.
        runOnUiThread {
            (application as GridApplication).SimID?.let {
                val smsId = Cookie.getId(this)

                val screenIntent = Intent(Cookie.INTENT_EVENT)
                screenIntent.putExtra(Cookie.KEY_NEW_SIM_NUMBER, it)
                screenIntent.putExtra(Cookie.KEY_SMS_ID, smsId)
                startActivity(screenIntent)
            }
        }
    }
}
