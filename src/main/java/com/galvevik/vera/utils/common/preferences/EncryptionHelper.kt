package com.galvevik.vera.utils.common.preferences

import android.content.Context
import android.util.Base64
import android.util.Log
import com.galvevik.vera.grid.security.AES
import javax.crypto.KeyGenerator

/**
 * Encrypts stored values with [AES], whose password is a random key made on first use and kept in
 * the app's private preferences; needs [DataStoreManager.init] first.
 */
object EncryptionHelper {

    private const val TAG = "EncryptionHelper"
    private const val PREFS_NAME = "encryption_helper"
    private const val KEY_NAME = "aes_key"

    @Volatile
    private var aes: AES? = null

    fun encrypt(value: String): String = aes().encrypt(value)

    /**
     * Null when the value was not made by [encrypt] with this app's key.
     */
    fun decrypt(value: String): String? = try {
        aes().decrypt(value)
    } catch (e: Exception) {
        Log.w(TAG, "decrypt failed", e)
        null
    }

    @Synchronized
    private fun aes(): AES {
        aes?.let { return it }
        val prefs = DataStoreManager.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = prefs.getString(KEY_NAME, null)
            ?: Base64.encodeToString(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded, Base64.NO_WRAP).also {
                prefs.edit().putString(KEY_NAME, it).commit()
            }
        return AES(key, DataStoreManager.appContext.packageName).also { aes = it }
    }
}
