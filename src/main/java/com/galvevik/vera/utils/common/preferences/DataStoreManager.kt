/*
 * Wraps one Preferences DataStore behind a singleton so both Kotlin and Java callers can store and
 * read strings, ints, booleans and Gson-serialised objects by key. init must run first, because
 * every method reaches the store through the saved application context. Each type comes in up to
 * three forms: asynchronous writes launched on an IO scope, blocking Sync variants built on
 * runBlocking, and suspend or Flow readers. Objects become JSON strings, and the Encrypted
 * variants pass that text through EncryptionHelper before it is stored.
 */
package com.galvevik.vera.utils.common.preferences

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate creates the store once per process under the file name "data_store", so every call
 * below shares the same instance.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "data_store")

object DataStoreManager {

    // Any read or write before init throws UninitializedPropertyAccessException.
    internal lateinit var appContext: Context

    // Fire-and-forget writes run here; nothing ever cancels this scope, and callers get no signal
    // when a write finishes.
    private val scope = CoroutineScope(Dispatchers.IO)
    private val gson = Gson()
    fun init(context: Context) {
        // The application context is kept so the singleton does not hold on to a shorter-lived
        // context passed in by the caller.
        appContext = context.applicationContext
    }

    internal val dataStore: DataStore<Preferences>
        get() = appContext.dataStore

    // Save
    fun putString(key: String, value: String) {
        // Returns before the write lands, so a read made right after may still see the old value;
        // use putStringSync when the order of calls matters.
        scope.launch {
            dataStore.edit { it[stringPreferencesKey(key)] = value }
        }
    }

    fun putStrings(values: Map<String, String>) {
        scope.launch {
            // All pairs are written in one edit transaction, so either every entry is saved or
            // none is.
            dataStore.edit {
                values.forEach { (k, v) ->
                    it[stringPreferencesKey(k)] = v
                }
            }
        }
    }

    fun <T> putObject(key: String, obj: T) {
        // Stores the object as JSON text under a string key; read it back with getObject or
        // getObjectSync and the same class.
        val json = gson.toJson(obj)
        putString(key, json)
    }
    @JvmStatic
    fun putEncryptedStringSync(key: String, value: String) {
        val encryptedValue = EncryptionHelper.encrypt(value)
        // Blocks the calling thread until the edit has been persisted.
        runBlocking {
            dataStore.edit { it[stringPreferencesKey(key)] = encryptedValue }
        }
    }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun <T> putEncryptedObjectSync(key: String, obj: T) {
        val json = gson.toJson(obj)
        val encryptedJson = EncryptionHelper.encrypt(json)
        runBlocking {
            dataStore.edit { it[stringPreferencesKey(key)] = encryptedJson }
        }
    }

    @JvmStatic
    fun getEncryptedStringSync(key: String, default: String): String? {
        // A missing key returns the default without decryption; a stored value returns whatever
        // decrypt yields, which may be null.
        val encryptedValue = runBlocking {
            dataStore.data.map { it[stringPreferencesKey(key)] }.first()
        } ?: return default
        return EncryptionHelper.decrypt(encryptedValue)
    }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun <T> getEncryptedObjectSync(key: String, clazz: Class<T>): T? {
        val encryptedJson = runBlocking {
            dataStore.data.map { it[stringPreferencesKey(key)] }.first()
        } ?: return null
        // A missing key, a null decryption result and a Gson failure all return null, so the
        // caller cannot tell them apart.
        val decryptedJson = EncryptionHelper.decrypt(encryptedJson) ?: return null
        return try {
            gson.fromJson(decryptedJson, clazz)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun putStringSync(key: String, value: String) {
        runBlocking {
            dataStore.edit { it[stringPreferencesKey(key)] = value }
        }
    }

    @JvmStatic
    fun <T> putObjectSync(key: String, obj: T) {
        val json = gson.toJson(obj)
        return putStringSync(key, json)
    }

    // Retrieve
    fun getStringFlow(key: String, default: String = ""): Flow<String> =
        dataStore.data.map { it[stringPreferencesKey(key)] ?: default }

    suspend fun getString(key: String, default: String = ""): String =
        dataStore.data.first()[stringPreferencesKey(key)] ?: default

    @JvmStatic
    fun getStringSync(key: String, default: String = ""): String = runBlocking {
        // first() takes the current snapshot and stops collecting, so the blocking call ends after
        // one read.
        return@runBlocking dataStore.data.map { it[stringPreferencesKey(key)] ?: default }.first()
    }

    @JvmStatic
    fun <T> getObjectSync(key: String, clazz: Class<T>): T? {
        // The "" default marks a missing key, so an absent key and a stored empty string both
        // return null.
        val json = getStringSync(key).also { if (it.isEmpty()) return null }
        return try {
            gson.fromJson(json, clazz)
        } catch (e: Exception) {
            null
        }
    }

    suspend fun <T> getObject(key: String, clazz: Class<T>): T? {
        // Uses the same empty-means-missing rule as getObjectSync, but suspends instead of
        // blocking.
        val json = getString(key).takeIf { it.isNotEmpty() } ?: return null
        return try {
            gson.fromJson(json, clazz)
        } catch (e: Exception) {
            null
        }
    }

    // Emits the current value, then a new value each time the store changes.
    fun getIntFlow(key: String, default: Int = 0): Flow<Int> =
        dataStore.data.map { it[intPreferencesKey(key)] ?: default }

    suspend fun getInt(key: String, default: Int = 0): Int =
        dataStore.data.first()[intPreferencesKey(key)] ?: default

    @JvmStatic
    fun getIntSync(key: String, default: Int = 0): Int = runBlocking {
        return@runBlocking dataStore.data.map { it[intPreferencesKey(key)] ?: default }.first()
    }

    @JvmStatic
    fun putIntSync(key: String, value: Int) {
        runBlocking {
            dataStore.edit { it[intPreferencesKey(key)] = value }
        }
    }

    // Boolean helpers
    fun putBoolean(key: String, value: Boolean) {
        scope.launch {
            dataStore.edit { it[booleanPreferencesKey(key)] = value }
        }
    }

    @JvmStatic
    fun putBooleanSync(key: String, value: Boolean) {
        runBlocking {
            dataStore.edit { it[booleanPreferencesKey(key)] = value }
        }
    }

    fun getBooleanFlow(key: String, default: Boolean = false): Flow<Boolean> =
        dataStore.data.map { it[booleanPreferencesKey(key)] ?: default }

    @JvmStatic
    fun getBooleanSync(key: String, default: Boolean = false): Boolean = runBlocking {
        return@runBlocking dataStore.data.map { it[booleanPreferencesKey(key)] ?: default }.first()
    }

    suspend fun getBoolean(key: String, default: Boolean = false): Boolean =
        dataStore.data.first()[booleanPreferencesKey(key)] ?: default

    fun putInt(key: String, value: Int) {
        scope.launch {
            dataStore.edit { it[intPreferencesKey(key)] = value }
        }
    }

    // Delete
    @JvmStatic
    fun remove(key: String) {
        scope.launch {
            // Runs asynchronously, like the other scope-launched writes.
            dataStore.edit { it.remove(stringPreferencesKey(key)) }
        }
    }

    fun clearAll() {
        scope.launch {
            // Removes every key in the store, including encrypted entries.
            dataStore.edit { it.clear() }
        }
    }

    // To see what is in DS (for debug)
    suspend fun dumpDataStore() {
        // Reads one snapshot and logs each stored key and its raw value at debug level.
        val prefs = dataStore.data.first().asMap()
        prefs.forEach {
            Log.d("Hawk", "${it.key.name} = ${it.value}")
        }
    }

    // Stored data is found by these exact strings, so renaming one leaves the old entry unread
    // under its previous name.
    data object Keys {
        const val USER_LOGGED_IN_KEY = "user_logged_in_key"
        const val USE_INTERNAL_MEMORY_KEY = "use_internal_memory_key"
        const val FULL_SCREEN_NOTIFICATION_SHOWN_KEY = "FULL_SCREEN_NOTIFICATION_KEY"
        const val SWYX_ANDROID_AUTO_TOUR_SHOWN_KEY = "swyx_android_auto_tour_shown_key"
        const val SWYX_USER_CHAT_ID = "swyx_user_chat_id"
    }
}
