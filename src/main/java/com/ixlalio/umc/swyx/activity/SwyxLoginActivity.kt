package com.ixlalio.umc.swyx.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material.Scaffold
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.rememberNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.base.Callback
import com.galvevik.vera.grid.sip.SIPListener
import com.galvevik.vera.swyx.login.SwyxSsoConfigStore
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.PreferencesManagerImpl
import com.ixlalio.umc.calls.SoftphoneWrapper
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.swyx.utils.LogoutUtils
import com.ixlalio.umc.swyx.viewmodel.SwyxLoginViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxSoftPhoneViewModel
import com.ixlalio.umc.utils.ui.EdgeToEdgeHelper
import com.ixlalio.umca.App
import com.ixlalio.umca.compose.theme.VeraTheme
import network.NetworkViewModel
import org.greenrobot.eventbus.EventBus

class SwyxLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {

    private var mainActivityIntent: Intent? = null
    private lateinit var prefs: SharedPreferences
    private var showDialog = false
    private lateinit var viewModel: SwyxLoginViewModel
    private var isSsoLoginInProgress: Boolean = false
    private var isAuthError: MutableState<Boolean> = mutableStateOf(false)
    private val networkViewModel: NetworkViewModel by viewModels()
    private val swyxSoftPhoneViewModel: SwyxSoftPhoneViewModel by viewModels()
    private var isSupportedServerVersion: MutableState<Boolean> = mutableStateOf(true)
    /**
     * The minimum server version accepted for sign-in.
     */
    private val supportedServerVersion = 14
    private var loginAttemptCounter: MutableState<Int> = mutableStateOf(0)

    // Dialog state managed by Compose
    private var activeDialog: LoginDialogState? by mutableStateOf(null)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.apply(this)
        setContentView(R.layout.activity_login_compose)

        // The factory builds a new instance on every onCreate. It is not kept in the activity's
        // ViewModelStore the way viewModels() instances are.
        viewModel = ViewModelProvider.AndroidViewModelFactory(application)
            .create(SwyxLoginViewModel::class.java)

        prefs = getSharedPreferences("com.ixlalio.umca.swyx.ACCOUNT", Context.MODE_PRIVATE)

        // EventBus throws if the same subscriber registers twice, so registration is guarded for
        // repeated onCreate calls.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)

        handleIntent()

        setContent {
            VeraTheme {
                val navController = rememberNavController()
                AppTheme(Brand.findBrandByBuildName("swyx")) {
                    Scaffold(backgroundColor = AppTheme.colors.surface.base.value.toColor()) {
                        NavigationGraph(
                            navController,
                            viewModel,
                            prefs
                        )
                    }
                    LoginDialogHost()
                }
            }
        }

        viewModel.loginResult.observe(this) { state ->
            Log.d(TAG, "Login status :: $state")
            // While an SSO login runs, password-login results are dropped so they cannot complete
            // or fail the SSO flow.
            if (isSsoLoginInProgress) {
                Log.d(TAG, "Ignoring password login result during SSO: $state")
                return@observe
            } else {
                if (state != null) {
                    when (state) {
                        com.galvevik.vera.swyx.login.LoginState.OK -> {
                            isAuthError.value = false
                            // On login success, refresh the SIP registration token.
                            viewModel.refreshSipRegistrationToken()
                            // Success is deferred until the server version arrives. A null version
                            // is ignored and waits for the next emission.
                            swyxSoftPhoneViewModel.swyxServerVersion.observe(this) {
                                if(it !=null) {
                                    Log.d(TAG, "RCV ServerVersion :: " + it)
                                    // Sign-in only completes at or above supportedServerVersion.
                                    // Below it, the signed-in flag is cleared, the SSO session is
                                    // dropped and the user is logged out again, so a rejected
                                    // server never leaves a half-signed-in state.
                                    if (it >= supportedServerVersion) {
                                        PreferencesManagerImpl(App.appContext).setSignedIn(true)
                                        // Remember the signed-in user id for SSO when it is valid.
                                        val userId = SessionManager(this).accessToken?.userId
                                        // Only a positive user id is stored for SSO. A missing or
                                        // non-positive id leaves the stored value untouched.
                                        if (userId != null && userId > 0) {
                                            SwyxSsoConfigStore(this).saveUserId(userId)
                                        }
                                        startMainActivity()
                                    } else {
                                        PreferencesManagerImpl(App.appContext).setSignedIn(false)
                                        clearSsoSession()
                                        runOnUiThread {
                                            // A version of 0 is treated as the device limit being
                                            // reached rather than an outdated server. That case
                                            // keeps isSupportedServerVersion true and shows no
                                            // title; any other value below the minimum shows the
                                            // server-update message.
                                            isSupportedServerVersion.value = (it != null && it == 0)
                                            showLoginError(
                                                if (it != 0) getString(R.string.server_update_needed_title)
                                                else "",
                                                getString(
                                                    if (it != 0) R.string.server_update_needed_desc
                                                    else R.string.login_device_limit_reached
                                                )
                                            )
                                            // The stored version is reset so the next login
                                            // attempt starts without the rejected value.
                                            swyxSoftPhoneViewModel.resetSwyxVersion()
                                            // An outdated server stops phone control, while a
                                            // device-limit rejection only kills the softphone.
                                            // Logout follows in both cases.
                                            if (it != 0) {
                                                stopPhoneControl()
                                            } else {
                                                SoftphoneWrapper.killSoftphone(false)
                                            }
                                            logout()
                                        }
                                        viewModel.isLoading().value = false
                                    }
                                }
                            }
                        }

                        com.galvevik.vera.swyx.login.LoginState.BAD_PASSWORD -> {
                            // Only a wrong password marks the credentials as the error. Every
                            // other result clears that flag.
                            isAuthError.value = true
                            viewModel.errorMessage.value =
                                App.appContext.getString(R.string.toast_login_failed)
                            viewModel.isLoading().value = false
                        }

                        com.galvevik.vera.swyx.login.LoginState.BAD_SERVERNAME_OR_PORT -> {
                            isAuthError.value = false
                            viewModel.errorMessage.value =
                                App.appContext.getString(R.string.login_error_no_server_settings)
                            viewModel.isLoading().value = false
                        }

                        else -> {
                            isAuthError.value = false
                            viewModel.errorMessage.value = "Login failed"
                            viewModel.isLoading().value = false
                        }
                    }
                }
            }
        }
    }

    private fun logout() {
        clearSsoSession()
        LogoutUtils.logout(this)
        // Uninstall and disconnect run only when a connection manager exists.
        if (grid.connectionManager != null) {
            grid.installationManager.uninstall()
            grid.connectionManager.disconnect(object : Callback {})
        }
    }

    override fun onResume() {
        super.onResume()

        verifyBootPermissions()
    }

    companion object {
        private val TAG = SwyxLoginActivity::class.java.simpleName
        private const val SWYX_SSO_STATE_PREF_KEY = "swyx_sso_state"
        private const val SWYX_SSO_CODE_VERIFIER_PREF_KEY = "swyx_sso_code_verifier"
        private const val SWYX_SSO_REDIRECT_SCHEME = "swyxware"
        private const val SWYX_SSO_REDIRECT_HOST = "auth"
    }
}
