/*
 * Backs a settings screen with Compose state for tenant domain, server version, Swyx server mode
 * and an error message, and runs a fresh Swyx login with the chosen mode. Tenant info comes from
 * one of two sources: the Swyx REST connector or the Grid user identity. A successful login saves
 * the login data, connects the Grid and then either starts SIP registration or marks calls
 * unavailable. The server mode can also be saved and read as a plain string in private shared
 * preferences.
 */
package com.ixlalio.umc.swyx.viewmodel

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevik.vera.BuildConfig
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.IConnectionManager
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.settings.ServerVersionRepository
import com.galvevik.vera.swyx.entity.model.ServerLoginData
import com.galvevik.vera.swyx.entity.model.ServerMode
import com.galvevik.vera.swyx.exception.BadPasswordException
import com.galvevik.vera.swyx.exception.BadServerNamePortException
import com.galvevik.vera.swyx.exception.DeviceLimitReachedException
import com.galvevik.vera.swyx.login.LoginState
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.datastorage.ServerLoginDataProvider
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.PreferencesManagerImpl
import com.ixlalio.umc.calls.SoftphoneWrapper
import com.ixlalio.umc.calls.receivers.ConnectivityReceiver
import com.ixlalio.umc.swyx.chat.stepping_stone.GridConnectionManager
import com.ixlalio.umc.swyx.utils.AppearOfflineManager
import com.ixlalio.umca.App
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    val TAG = SettingsViewModel::class.simpleName

    /**
     * Unlike viewModelScope, this scope is not cancelled when the ViewModel is cleared; only
     * setGridServerVersion launches on it.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    val grid: Grid = GridProvider.INSTANCE.obtain(getApplication())

    val osVersion: String = Build.VERSION.RELEASE.toString()

    val buildDate: String = BuildConfig.BUILD_TIME

    val buildNumber: String = BuildConfig.BUILD_NUMBER

    /**
     * Written by both setSwyxTenantInfo and setGridTenantInfo, so whichever runs last wins; an
     * empty string stands for no result or a failure.
     */
    val tenantInfo = mutableStateOf("")
    val serverVersion = mutableStateOf("")

    /**
    The mode (localized) of swyx server that is displayed on the settings screen
    and on the "Tap on Server mode" dialog
     */
    var swyxServerModeLocalized by mutableStateOf("")
    var enabledServerSelectionDialog = mutableStateOf(false)

    /**
    The mode of swyx server that is currently being used
     */
    var swyxServerMode by mutableStateOf(ServerMode.AUTOMATIC)
    /**
     * Set by login when there is no data network, and by handleLoginException when a login attempt
     * throws.
     */
    var errorMessage = mutableStateOf("")

    /**
     * Leaves tenantInfo untouched when there is no access token or no REST connector; any
     * exception inside the coroutine resets it to an empty string.
     */
    fun setSwyxTenantInfo() {
        val preferenceManager = PreferencesManagerImpl(getApplication())
        /**
         * Gets the information of the server (domain)
         */
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val accessToken = SessionManager(getApplication()).getAccessToken()
                if (accessToken == null) {
                    return@launch
                }

                if (SwyxLoginManager.restConnector == null) {
                    return@launch
                }
                SwyxLoginManager.restConnector!!.getSipCredentials()
                    .collect {
                        // The emitted SIP credentials are ignored; each emission only triggers a
                        // new tenant lookup for the stored user name, falling back to "" when the
                        // result or its domain is null.
                        tenantInfo.value =
                            SwyxLoginManager.restConnector!!
                                .getTenantInfo(preferenceManager.userName.toString())
                                ?.mTenantDomain
                                ?.toString() ?: ""
                    }
            } catch (ex: Exception) {
                ex.message?.let { Log.d(TAG, it) }
                tenantInfo.value = ""
            }
        }
    }

    /**
     * Stores the text form of the Grid server version data; any Throwable, not just Exception,
     * clears the value to an empty string.
     */
    fun setGridServerVersion() {
        scope.launch {
            try {
                val serverVersionData = ServerVersionRepository().getServerVersionData()

                serverVersion.value = serverVersionData.toString()
            } catch (t: Throwable) {
                t.printStackTrace()
                serverVersion.value = ""
            }
        }
    }

    fun setGridTenantInfo() {
        val connectionMgr: IConnectionManager = grid.connectionManager

        val identity = connectionMgr.userSettings.getValue(RosterUser.IDENTITY).toString()

        val firstIndexOf = identity.indexOf('@')
        val secondIndexOf = identity.indexOf('.', firstIndexOf)

        tenantInfo.value =
            if (firstIndexOf != -1 && secondIndexOf != -1 && secondIndexOf > firstIndexOf) {
                identity.substring(firstIndexOf + 1, secondIndexOf)
            } else {
                ""
            }
    }

    /**
    This function performs the login with swyx server
     */
    fun login() {
        // When offline, only the error message is set and no coroutine starts.
        if (!ConnectivityReceiver.isDataNetworkConnected()) {
            errorMessage.value =
                getApplication<Application>().getString(R.string.empty_state_no_connection_title)
        } else {
            viewModelScope.launch {
                // The softphone is killed only when there are no calls, so an ongoing call is not
                // cut off by a login.
                if (!SoftphoneWrapper.hasCalls()) {
                    Log.d(TAG, "killSoftphone() before login, skipping beeping sound")
                    SoftphoneWrapper.killSoftphone(false)
                }
                try {
                    // Any Exception escaping doLoginWithServer becomes a user-facing message
                    // through handleLoginException.
                    doLoginWithServer()
                } catch (e: Exception) {
                    handleLoginException(e)
                }
            }
        }
    }

    /**
     * Loads the saved login data and overrides its server mode with swyxServerMode before logging
     * in. Each LoginState the login flow emits is handled separately.
     */
    private suspend fun doLoginWithServer() {
        val swyxLoginData: ServerLoginData =
            ServerLoginDataProvider.getSwyxLoginData(
                getApplication(),
            )

        swyxLoginData.serverMode = swyxServerMode
        try {
            SwyxLoginManager.doPnsSwyxwareLogin(
                getApplication(),
                swyxLoginData,
                false,
                0,
                true
            ).collect {
                if (it == LoginState.OK) {
                    // Saving the data here persists the newly chosen server mode, but only after a
                    // successful login.
                    swyxLoginData?.let {
                        //Set the new swyx server mode value
                        ServerLoginDataProvider.setSwyxLoginData(it, getApplication())
                    }
                    //Connect the grid
                    GridConnectionManager.connectGrid(GridProvider.INSTANCE.obtain(App.appContext))
                    Log.d(
                        App.TAG,
                        "Are calls available on this device: ${AppearOfflineManager.getAppearOfflinePreference()}"
                    )
                    // When the appear-offline preference is true, SIP registration is started.
                    // Otherwise, loading stops and calls are marked unavailable on this device.
                    if (AppearOfflineManager.getAppearOfflinePreference()) {
                        AppearOfflineManager.initSipRegistration()
                    } else {
                        AppearOfflineManager.setLoading(false)
                        AppearOfflineManager.callsAvailableOnThisDevice = false
                    }
                } else {
                    // Every state other than OK stops loading, marks calls unavailable and shows a
                    // short toast, but does not set errorMessage.
                    AppearOfflineManager.setLoading(false)
                    AppearOfflineManager.callsAvailableOnThisDevice = false

                    Toast.makeText(
                        getApplication(), R.string.login_error_no_server_settings, Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } catch (e: UnknownHostException) {
            Log.d(TAG, e.toString())

            AppearOfflineManager.setLoading(false)
        }
    }

    /**
     * Returns an empty string when no mode was ever stored. It shares the file and "server_mode"
     * key with storeServerMode.
     */
    fun getStoredServerMode(): String {
        val preferences = getApplication<Application>().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val key = "server_mode"
        return preferences?.getString(key, "") ?: ""
    }

    fun storeServerMode(serverMode: String) {
        val preferences = getApplication<Application>().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val key = "server_mode"
        // apply() updates the in-memory preferences at once and writes them to disk
        // asynchronously.
        preferences?.edit()?.putString(key, serverMode)?.apply()
    }

    private fun handleLoginException(e: Exception) {
        // Known login exceptions map to fixed string resources. Any other exception shows its own
        // message, or the generic login-failed text when that message is null.
        errorMessage.value = when(e) {
            is BadPasswordException -> getApplication<Application>().getString(R.string.toast_login_failed)
            is BadServerNamePortException -> getApplication<Application>().getString(R.string.login_error_no_server_settings)
            is DeviceLimitReachedException -> getApplication<Application>().getString(R.string.login_device_limit_reached)
            else -> e.message ?: getApplication<Application>().getString(R.string.toast_login_failed)
        }
    }

    companion object {
        /**
         * Name of the private shared-preferences file used by both server-mode accessors.
         */
        private const val PREFERENCES_NAME = "com.ixlalio.umca"
    }
}
