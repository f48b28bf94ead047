/*
 * Keeps tenant SSO federation settings and a user id in a private preference file of their own.
 * save writes a snapshot of the federation info, and the getters read single fields back.
 * saveUserId stores the id separately from that snapshot, and clear removes every key, including
 * the user id.
 */
package com.galvevik.vera.swyx.login

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.galvevik.vera.swyx.entity.model.TenantFederationInfo
import com.galvevik.vera.swyx.entity.model.isSsoAvailable

/**
 * Persists tenant SSO federation info in the SDK's own preference store.
 */
class SwyxSsoConfigStore(context: Context) {

    /**
     * Uses the application context so the store does not hold a reference to an Activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun save(info: TenantFederationInfo) {
        // The core-ktx edit block applies the changes asynchronously, but reads in this process
        // see them at once. Writing a null string removes that key.
        prefs.edit {
            putBoolean(KEY_AVAILABLE, info.isSsoAvailable())
            putString(KEY_APPLICATION_ID, info.applicationId)
            putString(KEY_PROVIDER_DISPLAY_NAME, info.authenticationProviderDisplayName)
            putString(KEY_AUTHORIZATION_ENDPOINT, info.authorizationEndpoint)
            putString(KEY_DOMAIN_ID, info.domainId)
            // Null numeric fields are stored as 0, so a reader cannot tell null from 0.
            putInt(KEY_FEDERATION_ENDPOINT_TYPE, info.federationEndpointType ?: 0)
            putInt(KEY_TOKEN_TYPE, info.tokenType ?: 0)
            putString(KEY_PASSWORD_RESET_URL, info.userPasswordResetUrl)
        }
    }

    fun clear() {
        prefs.edit { clear() }
    }

    /**
     * True only when the saved flag is set and both the endpoint and the application id are
     * non-blank. A true flag with a blank endpoint still gives false.
     */
    fun isAvailable(): Boolean =
        prefs.getBoolean(KEY_AVAILABLE, false) &&
                !prefs.getString(KEY_AUTHORIZATION_ENDPOINT, null).isNullOrBlank() &&
                !prefs.getString(KEY_APPLICATION_ID, null).isNullOrBlank()

    fun getAuthorizationEndpoint(): String? =
        prefs.getString(KEY_AUTHORIZATION_ENDPOINT, null)

    fun getApplicationId(): String? =
        prefs.getString(KEY_APPLICATION_ID, null)

    fun getProviderDisplayName(): String? =
        prefs.getString(KEY_PROVIDER_DISPLAY_NAME, null)

    fun saveUserId(userId: Int) {
        prefs.edit { putInt(KEY_USER_ID, userId) }
    }

    /**
     * Gives -1 when no id has been saved or after clear.
     */
    fun getUserId(): Int =
        prefs.getInt(KEY_USER_ID, -1)

    companion object {
        private const val PREFS_NAME = "swyx_sso_config"
        private const val KEY_AVAILABLE = "available"
        private const val KEY_APPLICATION_ID = "application_id"
        private const val KEY_PROVIDER_DISPLAY_NAME = "provider_display_name"
        private const val KEY_AUTHORIZATION_ENDPOINT = "authorization_endpoint"
        private const val KEY_DOMAIN_ID = "domain_id"
        private const val KEY_FEDERATION_ENDPOINT_TYPE = "federation_endpoint_type"
        private const val KEY_TOKEN_TYPE = "token_type"
        private const val KEY_PASSWORD_RESET_URL = "password_reset_url"
        private const val KEY_USER_ID = "user_id"
    }
}
