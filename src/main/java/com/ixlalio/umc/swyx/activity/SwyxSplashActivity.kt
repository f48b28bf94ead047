/*
 * Routes app launch to either the main screen or the login screen, carrying along data from the
 * URI that opened the app. onCreate checks that URI: a "swyx" scheme counts as a QR sign-in, is
 * recorded in shared preferences and triggers a logout. onStart then chooses the destination from
 * the stored access token and signed-in flag. Both launch methods share activityIntent, so only
 * the first call starts an activity, after which the splash finishes.
 */
package com.ixlalio.umc.swyx.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.galvevik.vera.grid.activity.GridStartActivity
import com.galvevik.vera.grid.base.Callback
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.helper.HawkDetectionHelper
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.PreferencesManagerImpl
import com.ixlalio.umc.calls.PhoneControls
import com.ixlalio.umc.services.InitializationService
import com.ixlalio.umc.swyx.utils.LogoutUtils
import com.ixlalio.umc.utils.CallControlUIHelper
import com.ixlalio.umc.utils.ui.EdgeToEdgeHelper
import com.ixlalio.umca.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class SwyxSplashActivity : GridStartActivity() {

    private val tag = SwyxSplashActivity::class.simpleName

    /**
     * Set by whichever launch method runs first; once non-null it blocks any later launch, for
     * example from a repeated onStart.
     */
    private var activityIntent: Intent? = null

    /**
     * Assigned in onCreate before isQRSignInRequest writes to it, so every later use depends on
     * onCreate having run.
     */
    private lateinit var prefs: SharedPreferences

    companion object {

        /**
         * Preference key written on every onCreate: true when the launch URI has the "swyx"
         * scheme, false otherwise.
         */
        const val QR_CONFIGURED = "qr_configured"
        const val APP_UPDATED = "app_updated"

        /**
         * Extra keys for forwarding the query parameters of a "swyx" URI to the login activity.
         * BUNDLE_TEL_URL_KEY instead carries the dialable digits of a "tel" URI to the main
         * activity.
         */
        const val BUNDLE_OEM_KEY = "BUNDLE_OEM_KEY"
        const val BUNDLE_USERNAME_KEY = "BUNDLE_USERNAME_KEY"
        const val BUNDLE_PASSWORD_KEY = "BUNDLE_PASSWORD_KEY"
        const val BUNDLE_INTERNAL_URL_KEY = "BUNDLE_INTERNAL_URL_KEY"
        const val BUNDLE_EXTERNAL_URL_KEY = "BUNDLE_EXTERNAL_URL_KEY"
        const val BUNDLE_SERVER_TYPE_KEY = "BUNDLE_SERVER_TYPE_KEY"
        const val BUNDLE_CONNECTION_MODE_KEY = "BUNDLE_CONNECTION_MODE_KEY"
        const val BUNDLE_CONNECTION_TYPE_KEY = "BUNDLE_CONNECTION_TYPE_KEY"
        const val BUNDLE_REMOTE_CONNECTOR_MODE_KEY = "BUNDLE_REMOTE_CONNECTOR_MODE_KEY"
        const val BUNDLE_TEL_URL_KEY = "BUNDLE_TEL_URL_KEY"
    }

    /**
     * The base class's connection callbacks are left empty, so this screen ignores connection
     * state.
     */
    override fun onDisconnected() {

    }

    override fun onConnecting() {

    }

    override fun onConnected() {

    }

    override fun onError(error: GridError) {

    }

    override fun onNetworkDisconnected() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        EdgeToEdgeHelper.apply(this)
        setContentView(com.galvevik.vera.R.layout.activity_splash)

        prefs = getSharedPreferences(
                "com.ixlalio.umca", Context.MODE_PRIVATE)

        val isQRSignInRequest = isQRSignInRequest()
        // The logout is started here, before onStart makes its routing decision.
        if (isQRSignInRequest) {
            Log.i(TAG, "isQRSignInRequest --> Do logout. First!")
            logout()
        }

    }

    override fun onStart() {

        super.onStart()

        Log.d(tag, "onStart() called")
        // A stored access token and the signed-in flag are both required. If either is missing,
        // the user goes to login.
        if (SessionManager(applicationContext).getAccessToken() != null &&
                PreferencesManagerImpl(App.appContext).isSignedIn) {

            Log.d(tag, "Start Main Activity -> login()")
            if (HawkDetectionHelper.doesHawkPrefsExist(App.appContext)) {
                // The reset runs on an IO coroutine while launchMainActivity proceeds at once, so
                // the two steps have no fixed order.
                lifecycleScope.launch(Dispatchers.IO) { LogoutUtils.resetGridDatabase() }
            }
            launchMainActivity()
            return
        }

        Log.d(tag, "Start Login Activity, access token is null")
        startLoginActivity()

    }

    /**
     * Starts InitializationService with the application context rather than the activity.
     */
    override fun startServices() {

        InitializationService.run(App.appContext)

    }

    private fun startLoginActivity() {

        if (activityIntent == null) {

            activityIntent = Intent(this, SwyxLoginActivity::class.java)

            val url = intent.data
            // The scheme must equal "swyx" exactly, the same test isQRSignInRequest uses.
            if (url != null && url.scheme == "swyx") {

                val oem = url.getQueryParameter("oem")
                val username = url.getQueryParameter("username")
                val password = url.getQueryParameter("password")
                val internalUrl = url.getQueryParameter("internalurl")
                val externalUrl = url.getQueryParameter("externalurl")
                val serverType = url.getQueryParameter("servertype")
                val connectionMode = url.getQueryParameter("connectionmode")
                val connectionType = url.getQueryParameter("connectiontype")
                val remoteConnectorMode = url.getQueryParameter("remoteconnectormode")

                activityIntent?.apply {
                    putExtra(BUNDLE_OEM_KEY, oem)
                    putExtra(BUNDLE_USERNAME_KEY, username)
                    putExtra(BUNDLE_PASSWORD_KEY, password)
                    putExtra(BUNDLE_SERVER_TYPE_KEY, serverType)
                    putExtra(BUNDLE_INTERNAL_URL_KEY, internalUrl)
                    putExtra(BUNDLE_EXTERNAL_URL_KEY, externalUrl)
                    putExtra(BUNDLE_CONNECTION_MODE_KEY, connectionMode)
                    putExtra(BUNDLE_CONNECTION_TYPE_KEY, connectionType)
                    putExtra(BUNDLE_REMOTE_CONNECTOR_MODE_KEY, remoteConnectorMode)
                }
            }

            Log.d(tag, "startLoginActivity()")
            activityIntent?.let { startActivity(it) }
            finish()
        } else {
            Log.d(tag, "startLoginActivity already called")
        }

    }

    /**
     * Has a side effect besides its result: commit writes QR_CONFIGURED synchronously, so the flag
     * is stored before the method returns.
     */
    private fun isQRSignInRequest(): Boolean {
        val url = intent.data
        return if (url != null && url.scheme == "swyx") {
            prefs.edit().putBoolean(QR_CONFIGURED, true).commit()
            true
        } else {
            prefs.edit().putBoolean(QR_CONFIGURED, false).commit()
            false
        }
    }

    /**
     * Like startLoginActivity, it builds the intent only once, starts it, and finishes the splash
     * so it does not stay in the back stack.
     */
    private fun launchMainActivity() {
        if (activityIntent == null) {

            Log.d(tag, "launchMainActivity() called")

            activityIntent = Intent(this, SwyxMainActivity::class.java)

            /*
                When tel url is clicked the application is opened, so we need to pass to the Main Activity the phone number
             */
            val url = intent.data
            if (url != null && url.scheme == "tel") {
                // The whole URI string is decoded, and then only digits and '+' are kept. For
                // example, "tel:+49%20123-45" decodes to "tel:+49 123-45" and becomes "+4912345".
                val phoneNumber = Uri.decode(url.toString())
                var dialableNumber = ""
                for (char in phoneNumber) {
                    if (char.isDigit() || char == '+') {
                        dialableNumber += char
                    }
                }
                activityIntent?.putExtra(BUNDLE_TEL_URL_KEY, dialableNumber)
            }

            activityIntent?.let { startActivity(it) }
            finish()
        } else {
            Log.d(tag, "launchMainActivity() already called")
        }
    }

    /**
     * Posts the stop events, then calls LogoutUtils.logout. Only when grid has a connection
     * manager does it uninstall and disconnect, and its callback discards both success and error.
     */
    private fun logout() {
        stopPhoneControl()
        LogoutUtils.logout(this)
        if (grid.connectionManager != null) {
            grid.installationManager.uninstall()
            grid.connectionManager.disconnect(object : Callback {
                override fun onSuccess() {
                }

                override fun onError() {
                }
            })
        }
    }

    /**
     * Both events go to the default EventBus, so only subscribers registered at the moment of
     * posting receive them.
     */
    private fun stopPhoneControl() {
        EventBus.getDefault().post(PhoneControls.EventControl("PCSLogOff", null))
        EventBus.getDefault().post(CallControlUIHelper.EventCallControlUI("cclogoff", true))
    }

}
