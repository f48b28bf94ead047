/*
 * Holds the caller ID numbers available to the user and tracks which one is selected, publishing
 * both as StateFlows for observers. load merges the profile's numbers with those fetched from the
 * server, then restores the persisted selection or falls back to the first number. A separate
 * temporary key is kept alongside the selection and stored through its own repository call, so a
 * choice can be staged before it is committed with saveSelectedCallerIDKey.
 */
package com.ixlalio.umc.swyx.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.galvevik.vera.swyx.entity.data.NumbersDto
import com.galvevik.vera.swyx.entity.data.SwyxProfileDTO
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umc.swyx.repository.SwyxCallerIdRepository
import com.ixlalio.umc.utils.NetworkState
import com.ixlalio.umca.App
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SwyxCallerIDViewModel(app: Application) : AndroidViewModel(app) {

    private val _callerIDList = MutableStateFlow<List<NumbersDto>>(emptyList())
    val callerIDList: StateFlow<List<NumbersDto>> = _callerIDList.asStateFlow()

    private val _selectedCallerIDKey = MutableStateFlow<String>("")
    val selectedCallerIDKey: StateFlow<String> = _selectedCallerIDKey.asStateFlow()

    private val _tempCallerIDKey = MutableStateFlow<String>("")
    val tempCallerIDKey: StateFlow<String> = _tempCallerIDKey.asStateFlow()
    val tag: String = "SwyxCallerIDViewModel"

    var networkState: MutableStateFlow<NetworkState> =
        MutableStateFlow(NetworkState.NETWORK_CONNECTED)

    /**
     * Updates the flow and hands the key to the repository's temporary storage; the selected key
     * is left untouched.
     */
    fun setTempCallerIDKey(callerIdKey: String) {
        Log.i(tag, "setTempCallerIDKey::key::" + callerIdKey)
        _tempCallerIDKey.value = callerIdKey
        SwyxCallerIdRepository.saveTempCallerIdKey(callerIdKey)
    }

    /**
     * Seeds the temporary key from the saved selected key, so a staged edit starts from the
     * current choice.
     */
    fun loadTempCallerID() {
        val key = SwyxCallerIdRepository.getSavedCallerIdKey()
        setTempCallerIDKey(key)
        Log.i(tag, "loadTempCallerID::key::" + key)
    }

    /**
     * The repository is written before the flow is updated.
     */
    fun saveSelectedCallerIDKey(callerIDKey: String) {
        Log.i(tag, "saveSelectedCallerIDKey: $callerIDKey")
        SwyxCallerIdRepository.saveCallerIdKey(callerIDKey)
        _selectedCallerIDKey.value = callerIDKey
    }

    fun loadSavedCallerId() {
        _selectedCallerIDKey.value = SwyxCallerIdRepository.getSavedCallerIdKey()
        Log.d(tag, "Get saved called id ${_selectedCallerIDKey.value}")
    }

    /**
     * Needs an access token and a REST connector; without either it returns early, leaving the
     * list and the selection as they were. The saved key is read before any network call.
     */
    suspend fun load(userProfile: SwyxProfileDTO?) {
        Log.i(tag, "load")
        val context = App.appContext

        val savedSelectedCallerIDKey = SwyxCallerIdRepository.getSavedCallerIdKey()

        //Get callerIDList
        val sessionManager = SessionManager(context)
        val accessToken = sessionManager.getAccessToken()
        if (accessToken == null) {
            Log.i(tag, _selectedCallerIDKey.value)
            return
        }

        val restConnector = SwyxLoginManager.restConnector

        if (restConnector == null) {
            Log.i(tag, _selectedCallerIDKey.value)
            return
        }

        // A null response or body simply contributes no server numbers, and the profile numbers
        // are still published.
        val userResponseUserProfileNumbers =
            restConnector.getUserProfileNumbers(accessToken)
        val usernumbers = userResponseUserProfileNumbers?.body()


        val callerIDList = ArrayList<NumbersDto>()

        // add profile numbers
        userProfile?.numbers?.let { userProfileNumbers ->
            for (callerID in userProfileNumbers) {
                val existingCallerID =
                    callerIDList.find { it.internalNumber == callerID.internalNumber }
                if (existingCallerID == null) {
                    //put only unique
                    callerIDList.add(callerID)
                }
            }
        }
        usernumbers?.let { userNumberForUserResponse ->
            for (callerID in userNumberForUserResponse) {
                val existingCallerID =
                    callerIDList.find { it.internalNumber == callerID.internalNumber }
                if (existingCallerID == null) {
                    //put only unique
                    callerIDList.add(callerID)
                }
            }
        }

        // update StateFlow
        _callerIDList.value = callerIDList
        Log.i(tag, "notify callerIDList::size:" + callerIDList.size)
        // With nothing saved, the first entry's internal number becomes the selection and is
        // persisted, which is 200 in the example above. An empty list or a null internal number
        // leaves the selection unchanged. Otherwise the saved key is restored.
        if (savedSelectedCallerIDKey.isEmpty()) {
            if (callerIDList.isNotEmpty()) {
                val firstInternalNumber = callerIDList[0].internalNumber
                if (firstInternalNumber != null) {
                    saveSelectedCallerIDKey(firstInternalNumber)
                    _selectedCallerIDKey.value = firstInternalNumber
                }
            }
        } else {
            _selectedCallerIDKey.value = savedSelectedCallerIDKey
        }
        Log.i(tag, _selectedCallerIDKey.value)

    }

    /**
     * Looks up by exact internal number and returns null before load has filled the list or when
     * no entry matches.
     */
    fun getCallerIDByKey(callerIDKey: String): NumbersDto? {
        Log.i(tag, "getCallerIDByKey::key:" + callerIDKey + "::listSize:" + callerIDList.value.size)
        return _callerIDList.value.find { it.internalNumber == callerIDKey }
    }

}
