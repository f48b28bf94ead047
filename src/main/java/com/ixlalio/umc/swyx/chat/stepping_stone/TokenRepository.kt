/*
 * Keeps the current token in memory and mirrors its DTO as JSON in a private SharedPreferences
 * file, so the token survives restarts. Construction loads any stored copy. setColigoToken updates
 * memory and storage together, resetToken clears both, and getColigoToken reloads from storage
 * when memory is empty. hasTokenExpired judges only the in-memory copy.
 */
package com.ixlalio.umc.swyx.chat.stepping_stone

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.util.concurrent.TimeUnit

class TokenRepository(ctx: Context) {
    companion object {
        private const val TAG = "TokenRepository"
        const val PREF_KEY_REST_TOKEN = "com.swyx.mobile2019.TOKEN_COLIGO"

        const val COLIGO_TOKEN_MODEL_KEY = "coligo_token_model"
        /**
         * 3600 seconds in milliseconds, 3,600,000.
         */
        val ANTICIPATED_TOKEN_REFRESH_PERIOD = TimeUnit.SECONDS.toMillis(3600) // hour
    }

    private val sharedPreferences: SharedPreferences = ctx.getSharedPreferences(PREF_KEY_REST_TOKEN,
            Context.MODE_PRIVATE)
    private var coligoToken: ColigoToken? = null

    init {
        initColigoToken()
    }

    @Synchronized
    fun resetToken() {
        Log.d(TAG, "Connectivity: resetToken()")
        coligoToken = null
        sharedPreferences.edit().apply {
            this.remove(COLIGO_TOKEN_MODEL_KEY)
            // commit writes synchronously, so the removal is on disk when this returns.
            this.commit()
        }
    }

    @Synchronized
    fun hasTokenExpired(): Boolean {
        val accessToken = coligoToken
        var isExpired = true
        if (accessToken != null) {
            Log.d(TAG, "Connectivity: accessToken != null")
            // Not expired only when expirationInterval minus 3,600,000 is at least the current
            // epoch milliseconds divided by 1,000,000 (TimeUnit.SECONDS.toMicros(1)); a null token
            // always counts as expired.
            if (accessToken.expirationInterval - ANTICIPATED_TOKEN_REFRESH_PERIOD >=
                System.currentTimeMillis() / TimeUnit.SECONDS.toMicros(1)) {
                isExpired = false
            }
            Log.d(TAG, "Connectivity: hasTokenExpired -> $isExpired")
        } else {
            Log.d(TAG, "Connectivity: hasTokenExpired - true")
        }
        return isExpired
    }

    /**
     * Not synchronized; throws RuntimeException when neither memory nor storage yields a token.
     */
    fun getColigoToken(): ColigoToken {
        if (coligoToken == null) {
            initColigoToken()
        }
        return coligoToken ?: run {
            Log.d(TAG, "Connectivity: getColigoToken - ColigoToken not available")
            throw RuntimeException("ColigoToken not available")
        }
    }

    fun setColigoToken(coligoTokenDto: ColigoTokenDto) {
        // Memory is updated before storage, so if serialization fails the in-memory token is newer
        // than the stored one.
        coligoToken = ColigoTokenEntityDataMapper.transform(coligoTokenDto)
        saveColigoToken(coligoTokenDto)
    }

    @Synchronized
    private fun saveColigoToken(coligoTokenDto: ColigoTokenDto) {
        val objectMapper = ObjectMapper()
        val writer = objectMapper.writer()
        try {
            val json = writer.writeValueAsString(coligoTokenDto)
            sharedPreferences.edit().apply {
                this.putString(COLIGO_TOKEN_MODEL_KEY, json)
                this.commit()
            }
        } catch (e: JsonProcessingException) {
            Log.e(TAG, "Connectivity: saveColigoToken - ${e.message}")
        }
    }

    private fun initColigoToken() {
        val objectMapper = ObjectMapper()
        // Without a stored entry, or when parsing fails (JsonProcessingException is an
        // IOException), coligoToken keeps its previous value.
        if (sharedPreferences.contains(COLIGO_TOKEN_MODEL_KEY)) {
            try {
                val coligoTokenDto: ColigoTokenDto = objectMapper.readValue(sharedPreferences.getString(COLIGO_TOKEN_MODEL_KEY, ""), ColigoTokenDto::class.java)
                coligoToken = ColigoTokenEntityDataMapper.transform(coligoTokenDto)
            } catch (e: IOException) {
                Log.e(TAG, "Connectivity: initColigoToken - $e")
            }
        }
    }

}
