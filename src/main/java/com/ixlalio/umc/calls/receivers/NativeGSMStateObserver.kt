/*
 * Relays the device's telephony call state to a GSMCallStateListener. addPhoneStateListener
 * registers a GSMTelephonyCallback that runs on a new single-thread executor. The callback maps
 * each state change to the listener's IDLE, RINGING or OFFHOOK method, or passes any other value
 * to onDefaultCallState. removePhoneStateListener unregisters that callback and shuts the executor
 * down, so the two calls are used as a pair. hasCallOngoing reads the current state once without
 * registering anything. hasCallOngoing and addPhoneStateListener first check phone permission and
 * only log a warning when it is missing.
 */
package com.ixlalio.umc.calls.receivers

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import com.ixlalio.umc.utils.common.Logger
import com.ixlalio.umc.utils.common.managers.Permission
import com.ixlalio.umca.App
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class NativeGSMStateObserver(private val callStateListener: GSMCallStateListener) {
    /**
     * Implemented by the owner of this observer. Through GSMTelephonyCallback its methods run on
     * the executor thread created in addPhoneStateListener, not on the main thread.
     */
    interface GSMCallStateListener {
        fun onCallStateIDLE()
        fun onCallStateRINGING()
        fun onCallStateOFFHOOK()
        fun onDefaultCallState(state: Int)
    }
    /**
     * Adapter for the TelephonyCallback API. This is the type that addPhoneStateListener
     * registers.
     */
    class GSMTelephonyCallback(private val callStateListener: GSMCallStateListener): TelephonyCallback(), TelephonyCallback.CallStateListener {
        override fun onCallStateChanged(state: Int) {
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> callStateListener.onCallStateIDLE()

                TelephonyManager.CALL_STATE_RINGING -> callStateListener.onCallStateRINGING()

                TelephonyManager.CALL_STATE_OFFHOOK -> callStateListener.onCallStateOFFHOOK()

                else -> callStateListener.onDefaultCallState(state)
            }
        }
    }

    /**
     * Applies the same state-to-method mapping for the older PhoneStateListener API and ignores
     * the phoneNumber argument.
     */
    class GSMPhoneStateListener(private val callStateListener: GSMCallStateListener): PhoneStateListener() {
        @Deprecated("Deprecated in Java")
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> callStateListener.onCallStateIDLE()

                TelephonyManager.CALL_STATE_RINGING -> callStateListener.onCallStateRINGING()

                TelephonyManager.CALL_STATE_OFFHOOK -> callStateListener.onCallStateOFFHOOK()

                else -> callStateListener.onDefaultCallState(state)
            }
        }
    }
    companion object {

        /**
         * Returns true for any state other than IDLE, such as RINGING or OFFHOOK. Without phone
         * permission it logs a warning and returns false instead of querying.
         */
        fun hasCallOngoing(): Boolean {
            var callOngoing = false

            if (!Permission.checkPhonePermission(App.appContext)) {
                Logger.w("Boot permissions missing. GSM Phone listener cannot be installed.")
            } else {
                val telephonyManager =
                    App.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val callState = telephonyManager.callStateForSubscription

                callOngoing = callState != TelephonyManager.CALL_STATE_IDLE
            }

            return callOngoing
        }
    }

    /**
     * Held so that removePhoneStateListener can unregister the same instance that was registered.
     */
    private var telephonyCallback: GSMTelephonyCallback? = null
    private var callStateCallback: GSMPhoneStateListener? = null
    /**
     * Kept so that removePhoneStateListener can stop the thread that delivers the callbacks.
     */
    private var callbackExecutor: ExecutorService? = null

    fun addPhoneStateListener() {
        if (!Permission.checkPhonePermission(App.appContext)) {
            Logger.w("Boot permissions missing. GSM Phone listener cannot be installed.")
        } else {
            try {
                val telephonyManager =
                    App.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                telephonyCallback = GSMTelephonyCallback(callStateListener)
                // A single thread hands state changes to the listener one at a time, in the order
                // they arrive.
                val executor = Executors.newSingleThreadExecutor()
                callbackExecutor = executor
                telephonyManager.registerTelephonyCallback(
                    executor,
                    telephonyCallback!!
                )
            } catch (e: Exception) {
                // A registration failure is only logged, so the caller gets no error and no state
                // changes.
                Logger.w("GSM Phone listener cannot be installed :${e.message}")

            }

        }

    }

    fun removePhoneStateListener() {
        try {
            val telephonyManager =
                App.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Unregistering before the shutdown means no further state change is handed to an
            // executor that no longer accepts tasks.
            telephonyCallback?.let {
                telephonyManager.unregisterTelephonyCallback(it)
            }
            // shutdown lets a callback that is already queued finish but accepts no new work.
            callbackExecutor?.shutdown()
            callbackExecutor = null
        } catch (e: SecurityException) {
            Logger.w("Security Exception ${e.message}")
        } catch (e: Exception) {
            Logger.w("Unexpected exception ${e.message}")
        }

    }
}
