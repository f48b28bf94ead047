/*
 * Keeps login session state in a private SharedPreferences file. The access token and the SIP
 * register token are stored as Jackson JSON, while Entra tokens, SSO credentials, the login token
 * and its expiry, the server URL, the login method and the tenant federation info are stored as
 * strings. The two tokens are also held in memory: their getters load them lazily from
 * preferences, and their setters update memory, then persist. Tenant info is delegated to
 * TenantDataCache. All methods except the tenant info pair are synchronized on the instance, and
 * every write uses commit, so it completes before the method returns.
 */
package com.galvevik.vera.swyx.repository.login

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.galvevik.vera.swyx.entity.data.SipRegisterToken
import com.galvevik.vera.swyx.entity.model.AccessToken
import com.galvevik.vera.swyx.entity.model.Credentials
import com.galvevik.vera.swyx.entity.model.TenantFederationInfo
import com.galvevik.vera.swyx.entity.model.TenantInfo
import com.galvevik.vera.swyx.repository.datastorage.TenantDataCache
import com.google.gson.Gson
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.util.concurrent.TimeUnit

class SessionManager(context: Context) {
    companion object {
        private const val SIP_REGISTER_TOKEN_MODEL_KEY = "sip_register_token_model"
        private const val ACCESS_TOKEN_MODEL_KEY = "access_token_model"
        private const val ENTRA_REFRESH_TOKEN_KEY = "entra_refresh_token"
        private const val ENTRA_ACCESS_TOKEN_KEY = "entra_access_token"
        private const val LOGIN_TOKEN_KEY = "login_token"
        private const val LOGIN_TOKEN_EXPIRATION_KEY = "login_token_expiration"
        private const val CREDENTIALS_USERNAME_KEY = "credentials_username"
        private const val CREDENTIALS_PASSWORD_KEY = "credentials_password"
        private const val TENANT_FEDERATION_INFO_KEY = "tenant_federation_info"
        private const val LOGIN_METHOD_KEY = "login_method"
        private const val SERVER_URL_KEY = "server_url"
        /**
         * hasAccessTokenExpired subtracts this 30 second margin, so a token counts as expired 30
         * seconds before its stored expiry time.
         */
        private val ANTICIPATED_TOKEN_REFRESH_PERIOD_MILLIS = TimeUnit.SECONDS.toMillis(30)
    }

    private val TAG = "SessionManager"

    /**
     * A null value means "not loaded or absent", so each getter call retries loading from
     * preferences while the value stays null.
     */
    private var accessToken: AccessToken? = null
    private var sipRegisterToken: SipRegisterToken? = null

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("com.ixlalio.umca.swyx.TOKENS", Context.MODE_PRIVATE)

    private val tenantDataCache = TenantDataCache(context)

    @Synchronized
    fun setEntraRefreshToken(refreshToken: String?) {
        // Null, empty or whitespace-only input is dropped, which leaves any previously stored
        // refresh token in place.
        if (refreshToken.isNullOrBlank()) {
            Log.d(TAG, "setEntraRefreshToken() ignored because token is empty")
            return
        }
        val saved = sharedPreferences.edit().putString(ENTRA_REFRESH_TOKEN_KEY, refreshToken).commit()
        Log.d(TAG, "setEntraRefreshToken() saved=$saved")
    }

    @Synchronized
    fun getEntraRefreshToken(): String? {
        // A stored blank value is reported as no token.
        return sharedPreferences.getString(ENTRA_REFRESH_TOKEN_KEY, null)?.takeIf { it.isNotBlank() }
    }

    @Synchronized
    fun resetEntraRefreshToken() {
        Log.d(TAG, "resetEntraRefreshToken()")
        sharedPreferences.edit().remove(ENTRA_REFRESH_TOKEN_KEY).commit()
    }

    @Synchronized
    fun resetAccessToken() {
        Log.d(TAG, "Connectivity: resetAccessToken()")
        accessToken = null
        // Both the memory copy and the persisted JSON are cleared, so a later getAccessToken
        // cannot reload the old token.
        sharedPreferences.edit().remove(ACCESS_TOKEN_MODEL_KEY).commit()
    }

    @Synchronized
    fun hasAccessTokenExpired(): Boolean {
        // The token is read through getAccessToken, so a token persisted in an earlier session is
        // loaded first.
        val savedToken = getAccessToken()
        if (savedToken == null) {
            Log.d(TAG, "Connectivity: hasAccessTokenExpired() -> true, token missing")
            return true
        }

        val nowSeconds = System.currentTimeMillis() / 1000L
        // Converts the 30000 ms margin back to 30 seconds.
        val anticipatedExpiryBufferSeconds = TimeUnit.MILLISECONDS.toSeconds(ANTICIPATED_TOKEN_REFRESH_PERIOD_MILLIS)
        // Example: with an expiry of 1000, a buffer of 30 and now at 970, 970 <= 970 holds, so the
        // token is expired; at now 969 it is still valid.
        val expired = savedToken.expiredTimeSeconds - anticipatedExpiryBufferSeconds <= nowSeconds
        Log.d(
            TAG,
            "Connectivity: hasAccessTokenExpired() -> $expired, expiresAt=${savedToken.expiredTimeSeconds}, now=$nowSeconds",
        )
        return expired
    }

    @Synchronized
    fun getAccessToken(): AccessToken? {
        if (accessToken == null) {
            initAccessToken()
        }
        if (accessToken == null) {
            Log.d(TAG, "Connectivity: getAccessToken() - token not available")
        }
        return accessToken
    }

    @Synchronized
    fun setAccessToken(accessToken: AccessToken) {
        Log.d(TAG, "Connectivity: setAccessToken()")
        this.accessToken = accessToken
        // If serialization fails, the memory copy already holds the new token, and preferences
        // keep whatever was stored before.
        saveAccessToken(accessToken)
    }

    @Synchronized
    private fun saveAccessToken(accessTokenDto: AccessToken?) {
        try {
            val token = ObjectMapper().writer().writeValueAsString(accessTokenDto)
            sharedPreferences.edit().apply {
                putString(ACCESS_TOKEN_MODEL_KEY, token)
                commit()
            }
        } catch (e: JsonProcessingException) {
            Log.e(TAG, "Connectivity: saveAccessToken() failed", e)
        }
    }

    @Synchronized
    private fun initAccessToken() {
        // Without the key, the field is left as it is; callers reach this method only while the
        // field is null.
        if (!sharedPreferences.contains(ACCESS_TOKEN_MODEL_KEY)) {
            return
        }
        try {
            val token = sharedPreferences.getString(ACCESS_TOKEN_MODEL_KEY, null)
            accessToken = if (token.isNullOrBlank()) {
                null
            } else {
                // JsonProcessingException extends IOException, so malformed JSON is caught below
                // and leaves the token null.
                ObjectMapper().readValue(token, AccessToken::class.java)
            }
        } catch (e: IOException) {
            accessToken = null
            Log.e(TAG, "Connectivity: initAccessToken() failed", e)
        }
    }

    @Synchronized
    fun resetSipRegisterToken() {
        Log.d(TAG, "Connectivity: resetSipRegisterToken()")
        sipRegisterToken = null
        // The memory copy and the stored JSON are cleared together, so getSipRegisterToken finds
        // nothing to reload.
        sharedPreferences.edit().remove(SIP_REGISTER_TOKEN_MODEL_KEY).commit()
    }

    @Synchronized
    fun getSipRegisterToken(): SipRegisterToken? {
        if (sipRegisterToken == null) {
            Log.d(TAG, "getSipRegisterToken() -> initializing stored token")
            initSipRegisterToken()
        }
        if (sipRegisterToken == null) {
            Log.d(TAG, "Connectivity: getSipRegisterToken() - token not available")
        }
        return sipRegisterToken
    }

    @Synchronized
    fun setSipRegisterToken(sipRegisterToken: SipRegisterToken): Boolean {
        Log.d(TAG, "Set SIP token - ${sipRegisterToken.sipRegisterId}")
        this.sipRegisterToken = sipRegisterToken
        // The in-memory token is set either way; the result is false when serialization fails or
        // the commit reports failure.
        return saveSipRegisterToken(sipRegisterToken)
    }

    //save the serialized SIP register token into Shared Preferences
    @Synchronized
    private fun saveSipRegisterToken(sipRegisterToken: SipRegisterToken?): Boolean {
        try {
            val token = ObjectMapper().writer().writeValueAsString(sipRegisterToken)
            return sharedPreferences.edit().putString(SIP_REGISTER_TOKEN_MODEL_KEY, token).commit()
        } catch (e: JsonProcessingException) {
            Log.e(TAG, "Connectivity: saveSipRegisterToken() failed", e)
        }
        return false
    }

    //this method is used for initialize SIP data from Shared Preferences
    @Synchronized
    private fun initSipRegisterToken() {
        if (!sharedPreferences.contains(SIP_REGISTER_TOKEN_MODEL_KEY)) {
            return
        }
        try {
            val token = sharedPreferences.getString(SIP_REGISTER_TOKEN_MODEL_KEY, null)
            // A blank stored value is treated as absent and not handed to Jackson.
            if (token.isNullOrBlank()) {
                sipRegisterToken = null
                return
            }
            sipRegisterToken = ObjectMapper().readValue(token, SipRegisterToken::class.java)
            Log.d(TAG, "Get SIP token - ${sipRegisterToken?.sipRegisterId}")
        } catch (e: IOException) {
            sipRegisterToken = null
            Log.e(TAG, "Connectivity: initSipRegisterToken() failed", e)
        }
    }

    /**
     * The SwyxWare credentials of an SSO login: the SwyxWare user name and, as password, the
     * SwyxWare token.
     */
    @Synchronized
    fun saveCredentials(credentials: Credentials) {
        // Both values are written in one commit, so they are stored together.
        sharedPreferences.edit()
            .putString(CREDENTIALS_USERNAME_KEY, credentials.username)
            .putString(CREDENTIALS_PASSWORD_KEY, credentials.password)
            .commit()
    }

    @Synchronized
    fun getCredentials(): Credentials? {
        // If either value is missing, the result is null rather than partial credentials.
        val username = sharedPreferences.getString(CREDENTIALS_USERNAME_KEY, null) ?: return null
        val password = sharedPreferences.getString(CREDENTIALS_PASSWORD_KEY, null) ?: return null
        return Credentials(username, password)
    }

    @Synchronized
    fun saveLoginToken(loginToken: String) {
        sharedPreferences.edit().putString(LOGIN_TOKEN_KEY, loginToken).commit()
    }

    @Synchronized
    fun getLoginToken(): String? = sharedPreferences.getString(LOGIN_TOKEN_KEY, null)

    /**
     * Stored as epoch seconds.
     */
    @Synchronized
    fun saveLoginTokenExpiration(expirationSeconds: Long) {
        // The value is stored as text, which is why the getter returns a String.
        sharedPreferences.edit().putString(LOGIN_TOKEN_EXPIRATION_KEY, expirationSeconds.toString()).commit()
    }

    /**
     * Epoch seconds as text, "" when never stored.
     */
    @Synchronized
    fun getLoginTokenExpiration(): String = sharedPreferences.getString(LOGIN_TOKEN_EXPIRATION_KEY, null).orEmpty()

    /**
     * True when the login token expires within [thresholdSeconds] or its expiry is unknown.
     */
    @Synchronized
    fun shouldRefreshCredentials(thresholdSeconds: Long): Boolean {
        // A missing or non-numeric expiry forces a refresh. Example: with an expiry of 1000, a
        // threshold of 60 and now at 940, 940 <= 940 holds, so the result is true.
        val expirationSeconds = getLoginTokenExpiration().toLongOrNull() ?: return true
        return expirationSeconds - thresholdSeconds <= System.currentTimeMillis() / 1000L
    }

    /**
     * The Entra access token of an SSO login.
     */
    @Synchronized
    fun saveAccessToken(entraAccessToken: String) {
        // This public String overload is separate from the private saveAccessToken(AccessToken?)
        // and writes its own key, which getAccessToken does not read.
        sharedPreferences.edit().putString(ENTRA_ACCESS_TOKEN_KEY, entraAccessToken).commit()
    }

    @Synchronized
    fun saveServerUrl(serverUrl: String) {
        sharedPreferences.edit().putString(SERVER_URL_KEY, serverUrl).commit()
    }

    /**
     * Kept in the tenant data cache of the account preferences.
     */
    fun saveTenantInfo(tenantInfo: TenantInfo) {
        // Unlike the other methods, this pair is not synchronized on this instance.
        tenantDataCache.cacheTenantData(tenantInfo)
    }

    fun getTenantInfo(): TenantInfo? = tenantDataCache.getTenantData()

    @Synchronized
    fun saveTenantFederationInfo(tenantFederationInfo: TenantFederationInfo?) {
        if (tenantFederationInfo == null) {
            // A null argument removes the entry instead of storing a JSON null. Non-null values
            // are serialized with Gson, unlike the two tokens, which use Jackson.
            sharedPreferences.edit().remove(TENANT_FEDERATION_INFO_KEY).commit()
        } else {
            sharedPreferences.edit().putString(TENANT_FEDERATION_INFO_KEY, Gson().toJson(tenantFederationInfo)).commit()
        }
    }

    @Synchronized
    fun saveLoginMethod(loginMethod: String) {
        sharedPreferences.edit().putString(LOGIN_METHOD_KEY, loginMethod).commit()
    }

    @Synchronized
    fun clearLoginMethod() {
        sharedPreferences.edit().remove(LOGIN_METHOD_KEY).commit()
    }
}
