/*
 * Runs as a background worker that posts a temporary "Registering call" notification, waits 2.5
 * seconds, then passes an incoming call to CallMaker. If the app is in the foreground the call
 * goes to CallMaker at once. Otherwise the session is first restored through SSO, or rebuilt with
 * a fresh PNS login, and SIP credentials are fetched before the call is passed on. Notification id
 * 1002 is shared by the post and the cancel, and the cancel runs in a finally block, so the
 * notification is removed on every exit path.
 */
package com.ixlalio.umc.notification

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.galvevik.vera.R
import com.galvevik.vera.swyx.login.LoginState
import com.galvevik.vera.swyx.repository.datastorage.ServerLoginDataProvider
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umc.calls.CallMaker
import com.ixlalio.umc.calls.SoftphoneWrapper
import com.ixlalio.umc.swyx.utils.AppearOfflineManager
import com.ixlalio.umca.App
import java.net.UnknownHostException
import kotlinx.coroutines.delay

class SoftphoneRegisterWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        const val CHANNEL_ID = "softphone_register_call_channel_worker"
        private val TAG = SoftphoneRegisterWorker::class.java.simpleName
    }

    override suspend fun doWork(): Result {
        showNotification()

        try {
            // If the worker is cancelled during this delay, the cancellation exception still
            // passes through the finally block, which removes the notification.
            delay(2500)

            handleCallNotification()
        } finally {
            NotificationManagerCompat.from(applicationContext).cancel(1002)
        }

        // Success is returned even when login fails or is skipped, because those outcomes are only
        // logged; any exception other than UnknownHostException escapes doWork instead.
        return Result.success()
    }


    @SuppressLint("MissingPermission")
    private fun showNotification() {
        // The channel must exist before posting; creating it again with the same id changes nothing.
        NotificationManagerCompat.from(applicationContext).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(applicationContext.getString(R.string.incoming_call))
                .build()
        )
        val notification =
            NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.call_icon_modal)
                .setContentTitle("Registering call")
                .setContentText("Preparing connection...")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()

        // The id must stay equal to the one cancelled in doWork, or the notification would outlive
        // the worker.
        NotificationManagerCompat.from(applicationContext).notify(1002, notification)

    }

    suspend fun handleCallNotification() {
        // In the foreground the existing session is used as is, and no login is attempted.
        if (App.isAppInForeground) {
            Log.d(TAG, "App is SWYX true, foreground ${App.isAppInForeground}")
            CallMaker.getInstance().receiveNotificationIncomingCall(false, true)
        } else {
            loginAndHandleNotification()
        }
    }

    suspend fun loginAndHandleNotification() {
        // This read sits outside the try, so an UnknownHostException thrown here is not caught
        // below.
        val swyxLoginData = ServerLoginDataProvider.getSwyxLoginData(context = App.appContext)

        try {
            // Returning here avoids killing or re-logging the softphone while a call is in
            // progress.
            if (SoftphoneWrapper.hasCalls()) {
                Log.d(TAG, "Login skipped there is ongoing call")
                return
            }

            val loggedIn = if (App.isSsoSession()) {
                // For example, an external address of "" and an internal one of "pbx.local" give
                // "pbx.local" with useExternalServer false.
                val authority = swyxLoginData.serverExternal
                    .takeIf { it.isNotBlank() }
                    ?: swyxLoginData.serverInternal

                if (authority.isBlank()) {
                    false
                } else {
                    com.galvevik.vera.swyx.login.SwyxLoginManager.restoreSsoRuntimeSession(
                        context = App.appContext,
                        serverUrl = authority,
                        useExternalServer = swyxLoginData.serverExternal.isNotBlank()
                    )
                }
            } else {
                // The non-SSO path tears down the softphone and clears the stored login before
                // forcing a new PNS login.
                SoftphoneWrapper.killSoftphone(false)
                delay(500)
                com.galvevik.vera.swyx.login.SwyxLoginManager.clearLogin()
                var ok = false
                // ok keeps only the last emitted state, so a flow that emits OK followed by
                // another state yields false.
                com.galvevik.vera.swyx.login.SwyxLoginManager.doPnsSwyxwareLogin(
                    context = App.appContext,
                    serverLoginData = swyxLoginData,
                    clearCache = false,
                    retryAttempt = 0,
                    forceLogin = true
                ).collect { state ->
                    ok = state == LoginState.OK
                }
                ok
            }

            if (!loggedIn) {
                Log.d(TAG, "Login/restore failed")
                return
            }

            val restConnector = com.galvevik.vera.swyx.login.SwyxLoginManager.restConnector
            val swyxToken = SessionManager(App.appContext).getAccessToken()
            if (restConnector == null || swyxToken == null) {
                Log.w(TAG, "Cannot handle worker push: missing connector or token")
                return
            }

            // The loading flag is set here and is not reset anywhere in this worker.
            AppearOfflineManager.isLoading.value = true

            // Every emission of true triggers the call handoff, so a flow that completes twice
            // delivers the call twice.
            restConnector.getSipCredentials()
                .collect { isComplete ->
                    if (isComplete) {
                        CallMaker.getInstance().receiveNotificationIncomingCall(false, true)
                    }
                }
        } catch (e: UnknownHostException) {
            Log.d(App.TAG, e.toString())
        }
    }
}
