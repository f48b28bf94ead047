/*
 * Launch screen that sends the user to login or to the main screen, depending on the grid
 * connection state, and starts the initialization service. Both routes share activityIntent as a
 * one-shot guard: the first start method to run sets it, launches its target and finishes. Later
 * calls from onResume or onConnected only log. A tel: URI in the launch intent is reduced to a
 * dial string and passed to the main screen.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.galvevik.vera.R
import com.galvevik.vera.grid.ConnectionManager
import com.galvevik.vera.grid.activity.GridStartActivity
import com.galvevik.vera.grid.error.GridError
import com.ixlalio.umc.services.InitializationService
import com.ixlalio.umc.utils.NavigateTo
import com.ixlalio.umc.utils.ui.EdgeToEdgeHelper
import com.ixlalio.umca.App
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ColigoSplashActivity : GridStartActivity() {

    /**
     * Null until a target screen has been launched; once set, no further navigation happens
     * through the start methods.
     */
    private var activityIntent: Intent? = null

    companion object {
        const val BUNDLE_TEL_URL_KEY = "BUNDLE_TEL_URL_KEY"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.apply(this)
        setContentView(R.layout.activity_splash)
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume() called + ${grid.connectionManager.connectionState}")
        if (grid.connectionManager.connectionState == ConnectionManager.ConnState.NOT_LOGGED_IN) {
            startLoginActivity()
        } else {
            startMainActivity()
        }
    }

    override fun startServices() {
        InitializationService.run(App.appContext)
    }

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    private fun startLoginActivity() {
        if (activityIntent == null) {
            activityIntent = Intent(this@ColigoSplashActivity, ColigoLoginActivity::class.java)
            startActivity(activityIntent)
            finish()
        } else {
            Log.d(TAG, "startMainActivity() already called")
        }
    }

    private fun startMainActivity() {
        if (activityIntent == null) {
            Log.d(TAG, "startMainActivity() called")
            activityIntent = Intent(this@ColigoSplashActivity, ColigoMainActivity::class.java)
            val data = intent.data
            // For data tel:%2B1%20555-0100, decoding gives tel:+1 555-0100. The filter then drops
            // the scheme letters, colon and spaces, leaving +15550100.
            if (data?.scheme == "tel") {
                // Keep only digits and '+' from the decoded tel: URI
                val number = Uri.decode(data.toString())
                    .filter { it.isDigit() || it == '+' }
                activityIntent?.putExtra(BUNDLE_TEL_URL_KEY, number)
            }
            startActivity(activityIntent)
            finish()
        } else {
            Log.d(TAG, "startLoginActivity() already called")
        }
    }

    /**
     * Not sticky, so only grid errors posted while the activity is started arrive here. This
     * navigation does not check or set activityIntent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(gridError: GridError?) {
        Log.d(TAG, "Grid error happened, navigate to login activity -> ${gridError?.errorMessage}")
        NavigateTo.loginActivity(this@ColigoSplashActivity)
    }

    override fun onConnected() {
        // Posted to the UI thread so the guard check and startActivity run there. A launch already
        // made from onResume turns this call into a log line.
        runOnUiThread {
            startMainActivity()
        }
    }


    override fun onDisconnected() {
        //NA
    }

    override fun onConnecting() {
        //NA
    }

    override fun onError(error: GridError) {
        //NA
    }

    override fun onNetworkDisconnected() {
    }

}
