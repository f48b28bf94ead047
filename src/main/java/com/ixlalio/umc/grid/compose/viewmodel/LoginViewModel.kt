/*
 * Holds a login screen's inputs and runs its login calls. Email, password and both server
 * addresses are LiveData, while error text, the keyboard flag, the forgot-password email and
 * network status are Compose state. saveServerLoginData copies the current field values into a
 * ServerLoginData and stores it. The two perform methods send email and password to the voicemail
 * and portal repositories on the shared IO scope. Failures from either call end up as text in
 * errorMessage.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import android.app.Application

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.galvevik.vera.grid.portal.PortalRepository
import com.galvevik.vera.grid.voicemail.viewmodel.VoicemailRepository
import com.galvevik.vera.swyx.entity.model.ServerLoginData
import com.galvevik.vera.swyx.repository.datastorage.ServerLoginDataProvider
import com.ixlalio.umc.utils.common.Logger
import com.ixlalio.umca.App

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class LoginViewModel(app : Application) : AndroidViewModel(app) {
    /**
     * Open so a subclass can override these; each starts as an empty string.
     */
    open val email = MutableLiveData<String>("")
    open val password = MutableLiveData<String>("")
    open val internalServer = MutableLiveData<String>("")
    open val externalServer = MutableLiveData<String>("")
    /**
     * Written from the IO coroutines when a login call throws.
     */
    var errorMessage: MutableState<String> = mutableStateOf("")
    var serverSettingsError: MutableState<Boolean> = mutableStateOf(false)
    var isKeyboardVisible by  mutableStateOf(false)


    val repo = VoicemailRepository()
    val portalRepo = PortalRepository()
    var emailForgotPassword by mutableStateOf("")
    /**
     * The login calls run here on IO threads, off the main thread. The scope is not cancelled with
     * the ViewModel: the login screen finishes on connect while the portal login still saves its
     * session.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    var networkStatus by mutableStateOf(false)

    fun hideKeypad() {
        isKeyboardVisible = false
    }

    fun saveServerLoginData() {
        // On a null value toString() gives the text "null", so no exception is thrown here.
        val pass = password.value.toString()
        val serverdata = ServerLoginData()
        serverdata.username = email.value.toString()
        serverdata.password = pass
        serverdata.serverExternal = externalServer.value.toString()
        serverdata.serverInternal = internalServer.value.toString()
        // Saved with the App context rather than the ViewModel's application.
        ServerLoginDataProvider.setSwyxLoginData(serverdata, App.appContext)
    }

    /**
     * Any exception, including a null email or password, is caught and printed, and its message is
     * put into errorMessage.
     */
    fun performReachLogin() {
        scope.launch {
            try {
                val loginResponse =repo.login(email.value!!,password.value!!)
                // Success only logs the response; no state is changed.
                Logger.d("login response: $loginResponse"    )
            }catch (throwable: Throwable) {
                throwable.printStackTrace()
                // Falls back to toString() when the exception has no localized message.
                errorMessage.value = throwable.localizedMessage ?: throwable.toString()
            }
        }
    }
    fun performPortalLogin() {
        scope.launch {
            try {
                portalRepo.login(email.value!!,password.value!!)
            }catch (throwable: Throwable) {
                throwable.printStackTrace()
                errorMessage.value = throwable.localizedMessage ?: throwable.toString()
            }
        }
    }

}
