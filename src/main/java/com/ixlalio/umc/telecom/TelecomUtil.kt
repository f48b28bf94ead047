package com.ixlalio.umc.telecom

import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

import com.galvevik.vera.R
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.ixlalio.umc.helper.FlavorHelper
import com.ixlalio.umca.App

/**
 * Utility for Telecom Framework management.
 */
object TelecomUtil {
    private const val TAG = "TelecomUtil"
    /**
     * Renaming this key drops stored choices back to the false default.
     */
    private const val TELECOM_ENABLED_KEY = "telecom_enabled_key"
    /**
     * Unique ID for the Jetpack Telecom handles.
     */
    private const val PACKAGE_HANDLE_ID = "Jetpack"

    /**
     * [ComponentName] class for the legacy Jetpack ConnectionService.
     */
    private const val CONNECTION_SERVICE_CLASS =
        "androidx.core.telecom.internal.JetpackConnectionService"

    /**
     * Determines whether Telecom is used by the user based on the stored preference and the app flavor.
     *
     * @return `true` if Telecom is used by the user, `false` otherwise.
     */
    fun isTelecomEnabledByUser(): Boolean = DataStoreManager.getBooleanSync(TELECOM_ENABLED_KEY, false) && !FlavorHelper.isSmartMobileApp()

    /**
     * Sets the user preference for Telecom.
     *
     * @param enabled `true` if Telecom is enabled, `false` if disabled.
     */
    fun setTelecomEnabledByUser(enabled: Boolean) {
        // The preference is stored first because registerOrOverridePhoneAccount rechecks it and
        // would otherwise skip registration.
        DataStoreManager.putBooleanSync(TELECOM_ENABLED_KEY, enabled)
        if (enabled) {
            registerOrOverridePhoneAccount(App.appContext)
        } else {
            unregisterPhoneAccount(App.appContext)
        }
    }

    /**
     * Extras key set to true on the registered [PhoneAccount].
     */
    private const val PLACEHOLDER_VALUE_ACCOUNT_BUNDLE = "isCoreTelecomAccount"


    /**
     * Gets the [PhoneAccountHandle] for the Jetpack Telecom APIs
     * The method to setup the handle depends on the SDK level.
     */
    fun getJetpackPhoneAccountHandle(
        context: Context
    ): PhoneAccountHandle {
        val appContext = context.applicationContext
        // From Android 14 the component is the package name; older versions use the Jetpack
        // ConnectionService class.
        val serviceName: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            appContext.packageName
        } else {
            CONNECTION_SERVICE_CLASS
        }
        // Registration and unregistration both build the handle here, so they always refer to the
        // same account.
        return PhoneAccountHandle(
            ComponentName(appContext.packageName, serviceName),
            PACKAGE_HANDLE_ID,
            Process.myUserHandle()
        )
    }

    /**
     * Registers or overrides the [PhoneAccount] used for Telecom operations.
     *
     * This method only performs an action if Telecom is enabled by the user.
     */
    fun registerOrOverridePhoneAccount(context: Context) {
        // Also false in the smart mobile flavor, even if the user enabled Telecom.
        val useTelecomForCalls: Boolean = isTelecomEnabledByUser()
        // If we aren't running Telecom, avoid adding any more surface area in PA registration
        try {
            if (useTelecomForCalls) {
                val appContext = context.applicationContext
                val telecomManager = appContext.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
                // Without a Telecom service nothing is registered and nothing is logged.
                if (telecomManager == null) return
                
                val handleId: PhoneAccountHandle = getJetpackPhoneAccountHandle(appContext)
                val label: String = appContext.getString(R.string.application_name)

                // The transactional operations capability exists only from Android 14;
                // self-managed is set on every version.
                val capabilities = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    PhoneAccount.CAPABILITY_SUPPORTS_TRANSACTIONAL_OPERATIONS or
                            PhoneAccount.CAPABILITY_SELF_MANAGED
                } else {
                    PhoneAccount.CAPABILITY_SELF_MANAGED
                }) or PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING or
                        PhoneAccount.CAPABILITY_VIDEO_CALLING

                val extras: Bundle = Bundle().apply {
                    putBoolean(PLACEHOLDER_VALUE_ACCOUNT_BUNDLE, true)
                }

                val account = PhoneAccount.builder(handleId, label)
                    .setCapabilities(capabilities)
                    .setShortDescription(label)
                    .setIcon(Icon.createWithResource(appContext, R.mipmap.ic_launcher))
                    .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                    .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                    .setExtras(extras)
                    .build()

                // Registering an existing handle replaces that account, so repeated calls are
                // harmless.
                telecomManager.registerPhoneAccount(account)
                Log.i(TAG, "Successfully registered/overridden PhoneAccount with label='$label' for handle=${handleId}")
            }
        } catch (exception: Exception) {
            // Exceptions are logged, not rethrown, so changing the setting does not fail in the
            // caller.
            Log.e(TAG, "Failed to register or override PhoneAccount", exception)
        }
    }

    /**
     * Unregisters the Jetpack Telecom [PhoneAccount] to ensure it no longer
     * appears in the system's list of call-capable accounts.
     *
     * @see TelecomManager.unregisterPhoneAccount
     */
    fun unregisterPhoneAccount(context: Context) {
        try {
            val appContext = context.applicationContext
            val telecomManager = appContext.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
            
            // Without a Telecom service this returns silently, leaving any account registered.
            if (telecomManager == null) return
            
            val handleId: PhoneAccountHandle = getJetpackPhoneAccountHandle(appContext)
            // Uses the same handle as registration, so the matching account is removed.
            telecomManager.unregisterPhoneAccount(handleId)
            Log.i(TAG, "Successfully unregistered PhoneAccount for handle=${handleId}")
        } catch (exception: Exception) {
            Log.e(TAG, "Failed to unregister PhoneAccount", exception)
        }
    }

}
