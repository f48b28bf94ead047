/*
 * Keeps whether calls may ring on this device, plus a loading flag, as Compose state that the UI
 * can observe, and persists that choice in DataStoreManager. Reading the stored value with
 * getAppearOfflinePreference does not change the state, so callers must copy it into
 * callsAvailableOnThisDevice themselves. Turning calls on goes through initSipRegistration, which
 * fetches SIP credentials and then registers the softphone. Turning them off stops the phone and
 * drops the SIP register token.
 */
package com.ixlalio.umc.swyx.utils

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.ixlalio.umc.calls.PhoneControls
import com.ixlalio.umc.calls.SoftphoneWrapper
import com.ixlalio.umc.utils.CallControlUIHelper
import com.ixlalio.umca.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object AppearOfflineManager {

    private const val KEY_CALLS_AVAILABLE_ON_THIS_DEVICE = "KEY_CALLS_AVAILABLE_ON_THIS_DEVICE"
    const val IS_APPEAR_OFFLINE_FEATURE_ENABLED = true

    var isLoading: MutableState<Boolean> = mutableStateOf(false)

    var callsAvailableOnThisDeviceState: MutableState<Boolean> = mutableStateOf(false)

    var callsAvailableOnThisDevice: Boolean
        get() = callsAvailableOnThisDeviceState.value
        set(value) {
            callsAvailableOnThisDeviceState.value = value
        }

    fun getAppearOfflinePreference(): Boolean =
        DataStoreManager.getBooleanSync(KEY_CALLS_AVAILABLE_ON_THIS_DEVICE, true)

    /**
     * Writes storage first and then the state, so an observer that reacts to the state change
     * reads back the same stored value.
     */
    fun setAndSaveAppearOfflinePreference(newValue: Boolean) {
        DataStoreManager.putBooleanSync(KEY_CALLS_AVAILABLE_ON_THIS_DEVICE, newValue)
        callsAvailableOnThisDeviceState.value = newValue
    }

    fun enableAppCalls() {
        initSipRegistration()
    }

    fun disableAppCalls() {
        // Nothing in this object clears the flag after stopping; callers reset it through
        // setLoading.
        isLoading.value = true
        SoftphoneWrapper.stopPhone()
        SessionManager(App.appContext).resetSipRegisterToken()
    }

    fun setLoading(loading: Boolean) {
        isLoading.value = loading
    }

    fun initSipRegistration(forceRecreateSoftphone: Boolean = false) {
        // runBlocking waits for its launched child, so the calling thread stays blocked until the
        // whole credentials flow has finished collecting.
        runBlocking {
            launch(Dispatchers.Default) {
                try {
                    // With no access token or no connector, the call ends silently and leaves
                    // isLoading and availability as they were.
                    val accessToken = SessionManager(App.appContext).getAccessToken() ?: return@launch
                    val restConnector = SwyxLoginManager.restConnector ?: return@launch

                    isLoading.value = true
                    // Registration runs once for each emitted true; a false emission is ignored,
                    // and isLoading is not cleared here on success.
                    restConnector.getSipCredentials().collect {
                        if(it){
                            CallControlUIHelper.initialize()
                            PhoneControls.getInstance()
                            // The softphone is recreated only when the caller asks for it and no
                            // call is active, so a network change never drops a live call.
                            if (forceRecreateSoftphone && !SoftphoneWrapper.hasActiveCalls()) {
                                Log.d("AppearOfflineManager", "Network changed -> recreating softphone")
                                SoftphoneWrapper.killSoftphoneForce(false)
                            }
                            SoftphoneWrapper.startRegister(false)
                        }
                    }
                } catch (exp: Exception) {
                    // Any failure clears loading and shows calls as unavailable, but the stored
                    // preference is left unchanged.
                    isLoading.value = false
                    callsAvailableOnThisDevice = false
                    Log.e("AppearOfflineManager", "initSipRegistration failed", exp)
                }
            }
        }
    }
}
