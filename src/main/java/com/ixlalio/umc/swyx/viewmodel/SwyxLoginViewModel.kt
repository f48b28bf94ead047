/*
 * Backs a login screen by holding the user name, password and two server addresses as LiveData,
 * each seeded from the stored login data. It validates them, then runs a flow-based login whose
 * states are published through loginResult. A successful login writes the entered data back to
 * storage. Before each login attempt, the server mode is derived from which addresses are filled,
 * the mode saved by the previous login, and whether the app version changed. The class also
 * refreshes SIP credentials and starts phone controls, and it drives a password reset request
 * through a Compose state. Errors are reported through the inherited errorMessage.
 */
package com.ixlalio.umc.swyx.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.galvevik.vera.BuildConfig
import com.galvevik.vera.R
import com.galvevik.vera.grid.notification.ChatNotificationSettings
import com.galvevik.vera.swyx.entity.model.PasswordResetResult
import com.galvevik.vera.swyx.entity.model.ServerLoginData
import com.galvevik.vera.swyx.entity.model.ServerMode
import com.galvevik.vera.swyx.exception.BadPasswordException
import com.galvevik.vera.swyx.exception.BadServerNamePortException
import com.galvevik.vera.swyx.exception.DeviceLimitReachedException
import com.galvevik.vera.swyx.login.LoginState
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.datastorage.ServerLoginDataProvider
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umc.calls.PhoneControls
import com.ixlalio.umc.calls.SoftphoneWrapper
import com.ixlalio.umc.calls.receivers.ConnectivityReceiver
import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel
import com.ixlalio.umc.utils.CallControlUIHelper
import com.ixlalio.umc.utils.common.Logger
import com.ixlalio.umca.App
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class SwyxLoginViewModel(app: Application) : LoginViewModel(app) {
    /**
     * The initial value is read from the stored login data once, when the view model is built, so
     * later writes to that storage are not picked up by this instance.
     */
    override val email = MutableLiveData(
            ServerLoginDataProvider.getSwyxLoginData(App.appContext).username
    )

    override val password = MutableLiveData(
            ServerLoginDataProvider.getSwyxLoginData(App.appContext).password
    )

    override val internalServer = MutableLiveData(
            ServerLoginDataProvider.getSwyxLoginData(App.appContext).serverInternal
    )

    override val externalServer = MutableLiveData(
            ServerLoginDataProvider.getSwyxLoginData(App.appContext).serverExternal
    )

    /**
     * QR-provided addresses start empty and are only compared against the edited addresses in
     * isQRCodeChanged.
     */
    val qrInternalServer = MutableLiveData("")
    val qrExternalServer = MutableLiveData("")

    private val _loginResult = MutableLiveData<LoginState>()

    val loginResult: LiveData<LoginState>
        get() = _loginResult

    /**
     * This class only ever sets it to false, on each failure path of login.
     */
    var isLoading: MutableState<Boolean> = mutableStateOf(false)

    val passwordResetState = mutableStateOf<PasswordResetUiState>(PasswordResetUiState.Idle)

    /**
     * The version check must run first, because it rewrites the updated flag that getServerMode
     * reads through isUpdated. Without a data network nothing is launched and the banner text is
     * shown instead. Inside the coroutine, having no server at all is reported before missing
     * credentials.
     */
    fun login(context: Context, prefs: SharedPreferences) {
        context.checkIfAppIsUpdated()
        if (ConnectivityReceiver.isDataNetworkConnected()) {
            viewModelScope.launch {
                if (externalServer.value.isNullOrEmpty() && internalServer.value.isNullOrEmpty()) {
                    isLoading.value = false
                    errorMessage.value = ""
                    errorMessage.value = App.appContext.getString(R.string.login_error_no_server_settings)
                } else if (email.value.isNullOrEmpty() || password.value.isNullOrEmpty()) {
                    isLoading.value = false
                    errorMessage.value = ""
                    errorMessage.value = App.appContext.getString(R.string.toast_login_failed)
                } else {
                    try {
                        val passwordDecrypted = password.value.toString()
                        val loginData = ServerLoginData().apply {
                            // getServerMode also saves the chosen mode to prefs, so every
                            // validated login attempt overwrites the stored mode before the
                            // request starts.
                            serverMode = getServerMode(context, prefs)
                            username = email.value.toString()
                            password = passwordDecrypted
                            serverExternal = externalServer.value.toString()
                            serverInternal = internalServer.value.toString()
                        }

                        ChatNotificationSettings.resetForLogin()

                        Logger.d("doPnsSwyxwareLogin()")
                        // collect suspends until the flow completes. Each emitted state is posted
                        // to _loginResult as it arrives, and any exception thrown by the flow
                        // lands in the catch below.
                        SwyxLoginManager.doPnsSwyxwareLogin(
                                App.appContext,
                                loginData,
                                true,
                                3,
                                false
                        ).collect {
                            _loginResult.value = it
                            if (it == LoginState.OK) {
                                // The entered data is persisted only on OK, so a failed attempt
                                // leaves the previously stored login data as it was.
                                ServerLoginDataProvider.setSwyxLoginData(loginData, App.appContext)
                            }
                        }
                    } catch (e: Exception) {
                        errorMessage.value = ""
                        isLoading.value = false
                        // Three exception types map to fixed strings, and anything else shows its
                        // raw message.
                        when (e) {
                            is BadPasswordException -> errorMessage.value =
                                    App.appContext.getString(R.string.toast_login_failed)
                            is BadServerNamePortException -> errorMessage.value =
                                    App.appContext.getString(R.string.login_error_no_server_settings)
                            is DeviceLimitReachedException -> errorMessage.value =
                                    App.appContext.getString(R.string.login_device_limit_reached)
                            else -> {
                                Logger.d(e.message.toString())
                                // A null message becomes the literal text "null" through toString.
                                errorMessage.value = e.message.toString()
                            }
                        }
                    }
                }
            }
        } else {
            isLoading.value = false
            errorMessage.value = ""
            errorMessage.value = App.appContext.getString(R.string.banner_no_connection)
        }
    }

    /**
     * Chooses the mode from which URLs are non-empty. With only internal set, the result is
     * INTERNAL_SERVER_ONLY, and with only external set it is EXTERNAL_SERVER_ONLY. With both set,
     * a stored mode name wins, an unparsable name falls back to EXTERNAL_SERVER_ONLY, and with
     * nothing stored an update gives AUTOMATIC, otherwise EXTERNAL. For example, internal "a",
     * external "b", stored "" and isUpdate true gives AUTOMATIC.
     */
    private fun getEffectiveServerMode(
            internalUrl: String?,
            externalUrl: String?,
            storedMode: String?,
            isUpdate: Boolean
    ): ServerMode {
        val isInternalConfigured = !internalUrl.isNullOrEmpty()
        val isExternalConfigured = !externalUrl.isNullOrEmpty()

        return when {
            isInternalConfigured && !isExternalConfigured -> ServerMode.INTERNAL_SERVER_ONLY
            !isInternalConfigured && isExternalConfigured -> ServerMode.EXTERNAL_SERVER_ONLY

            isInternalConfigured && isExternalConfigured -> {
                when {
                    // Because getServerMode saves the result on every login, a stored value
                    // usually exists from the second login on. Adding an external address after an
                    // internal-only login therefore keeps the stored INTERNAL_SERVER_ONLY.
                    !storedMode.isNullOrEmpty() -> try {
                        ServerMode.valueOf(storedMode)
                    } catch (e: Exception) {
                        ServerMode.EXTERNAL_SERVER_ONLY
                    }
                    isUpdate -> ServerMode.AUTOMATIC
                    else -> ServerMode.EXTERNAL_SERVER_ONLY
                }
            }

            else -> ServerMode.EXTERNAL_SERVER_ONLY
        }
    }

    private fun getServerMode(context: Context, prefs: SharedPreferences): ServerMode {
        // The empty default is handled like a missing value by isNullOrEmpty below.
        val storedValue = prefs.getString(PREFS_SAVED_SERVER_MODE, "")
        val mode = getEffectiveServerMode(internalServer.value, externalServer.value, storedValue, isUpdated(context))
        prefs.edit().putString(PREFS_SAVED_SERVER_MODE, mode.name).apply()
        return mode
    }

    /**
     * A null context or an unset key both read as false.
     */
    private fun isQRCodeConfigured(context: Context?): Boolean =
            context?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                    ?.getBoolean(PREFS_QR_CONFIGURED_KEY, false) ?: false

    private fun isQRCodeChanged(context: Context?): Boolean {
        // True only when the QR flag is set and at least one edited address differs from its QR
        // counterpart.
        return isQRCodeConfigured(context) &&
                (internalServer.value != qrInternalServer.value || externalServer.value != qrExternalServer.value)
    }

    // Compares the stored version code with the current one (611061411)
    private fun Context.checkIfAppIsUpdated() {
        val prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val storedVersion = prefs.getInt(PREFS_CODE_VERSION_KEY, -1)
        // The value -1 marks a first run, so a fresh install does not count as an update. For
        // example, stored -1 gives false, a stored older code gives true, and a stored code equal
        // to the current one gives false.
        val isUpdated = storedVersion != BuildConfig.VERSION_CODE && storedVersion != -1

        if (storedVersion != BuildConfig.VERSION_CODE) {
            prefs.edit().putInt(PREFS_CODE_VERSION_KEY, BuildConfig.VERSION_CODE).apply()
        }

        // The flag is rewritten on every call. After the first login following an update the
        // stored code matches, so the next login sets it back to false.
        prefs.edit().putBoolean(PREFS_APP_UPDATED_KEY, isUpdated).apply()
    }

    /**
     * Reads the flag written by checkIfAppIsUpdated, and a null context gives false.
     */
    private fun isUpdated(context: Context?): Boolean {
        return context?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                ?.getBoolean(PREFS_APP_UPDATED_KEY, false) ?: false
    }

    /**
     * Runs on the IO dispatcher and needs both a stored access token and an existing rest
     * connector. For each true value the credentials flow emits, phone controls are started before
     * SIP registration. Every exception is only logged.
     */
    fun refreshSipRegistrationToken() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d(TAG, "refreshSipRegistrationToken() entered")
                val accessToken = SessionManager(App.appContext).getAccessToken()
                Log.d(TAG, "accessToken exists=${accessToken != null}, userId=${accessToken?.userId}")
                val connector = SwyxLoginManager.restConnector
                Log.d(TAG, "restConnector exists=${connector != null}")
                if (accessToken != null && connector != null) {
                    connector.getSipCredentials().collect { ok ->
                        Log.d(TAG, "getSipCredentials result=$ok")
                        if (ok) {
                            Log.d(TAG, "saveSoftphoneCredentials -> startPhoneControl")
                            startPhoneControl()
                            Log.d(TAG, "calling SoftphoneWrapper.startRegister(false)")
                            SoftphoneWrapper.startRegister(false)
                        } else {
                            Log.w(TAG, "getSipCredentials returned false")
                        }
                    }
                } else {
                    Log.w(TAG, "Cannot refresh SIP token: missing accessToken or connector")
                }
            } catch (e: Exception) {
                Log.e(TAG, "refreshSipRegistrationToken failed", e)
            }
        }
    }

    private fun startPhoneControl() {
        // runBlocking holds the calling IO thread until the Default-dispatched child finishes.
        // This ensures the controls are initialized and the login event is posted before
        // startRegister runs.
        runBlocking {
            launch(Dispatchers.Default) {
                Logger.i("Start PhoneControls")
                CallControlUIHelper.initialize()
                PhoneControls.getInstance()
                EventBus.getDefault().post(PhoneControls.EventControl("PCSLogIn", null))
            }
        }
    }

    /**
     * Input, connectivity and server checks run synchronously and set an Error state without
     * launching anything. Only a request that passes them moves to Loading.
     */
    fun requestPasswordReset(email: String, onSuccess: () -> Unit) {
        val trimmedEmail = email.trim()

        if (trimmedEmail.isBlank()) {
            passwordResetState.value = PasswordResetUiState.Error("Email address is required")
            return
        }

        if (!ConnectivityReceiver.isDataNetworkConnected()) {
            passwordResetState.value = PasswordResetUiState.Error(
                App.appContext.getString(R.string.banner_no_connection)
            )
            return
        }

        // The external address is preferred over the internal one, and a blank address counts as
        // missing. For example, external "  " with internal " srv " gives "srv".
        val effectiveServer = externalServer.value
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: internalServer.value
                ?.trim()
                ?.takeIf { it.isNotBlank() }

        if (effectiveServer == null) {
            passwordResetState.value = PasswordResetUiState.Error(
                App.appContext.getString(R.string.login_error_no_server_settings)
            )
            return
        }

        viewModelScope.launch {
            passwordResetState.value = PasswordResetUiState.Loading

            try {
                Log.d(TAG, "Password reset request: server=$effectiveServer")

                // The reset call runs on IO, while the state updates and onSuccess run back on the
                // view model scope's dispatcher.
                val result = withContext(Dispatchers.IO) {
                    SwyxLoginManager.requestPasswordReset(
                        App.appContext,
                        effectiveServer,
                        trimmedEmail
                    )
                }

                when (result) {
                    is PasswordResetResult.Success -> {
                        // A success stores the trimmed address in the inherited field, returns the
                        // state to Idle and hands control to the caller's callback.
                        emailForgotPassword = trimmedEmail
                        passwordResetState.value = PasswordResetUiState.Idle
                        onSuccess()
                    }

                    is PasswordResetResult.Error -> {
                        passwordResetState.value = PasswordResetUiState.Error(result.message)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing the view model scope is not shown to
                // the user as a failed reset.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "requestPasswordReset failed", e)
                passwordResetState.value = PasswordResetUiState.Error(
                    e.message?.takeIf { it.isNotBlank() } ?: "Password reset request failed"
                )
            }
        }
    }

    fun clearPasswordResetState() {
        passwordResetState.value = PasswordResetUiState.Idle
    }

    /**
     * There is no success state, because success returns to Idle and is signalled only through the
     * onSuccess callback.
     */
    sealed interface PasswordResetUiState {
        object Idle : PasswordResetUiState
        object Loading : PasswordResetUiState
        data class Error(val message: String) : PasswordResetUiState
    }

    companion object {
        /**
         * This is the shared-preferences file that holds the version code, the updated flag, the
         * QR flag and the saved server mode.
         */
        private const val PREFERENCES_NAME = "com.ixlalio.umca"
        private const val SERVER_SETTINGS_CHANGED = "server_settings_changed"
        private const val PREFS_CODE_VERSION_KEY = "code_version_number"
        const val PREFS_APP_UPDATED_KEY = "app_updated"
        const val PREFS_QR_CONFIGURED_KEY = "qr_configured"
        const val PREFS_SAVED_SERVER_MODE = "server_mode"
    }

    private val TAG = SwyxLoginViewModel::class.simpleName
}
