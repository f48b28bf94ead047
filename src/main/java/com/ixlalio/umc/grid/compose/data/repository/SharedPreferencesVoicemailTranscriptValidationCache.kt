/*
 * Keeps voicemail transcript validation entries per account in private SharedPreferences as
 * versioned Gson JSON, under one preference key per account. Each public operation moves to the IO
 * dispatcher and holds one mutex, so the read-filter-write in remove cannot interleave with other
 * calls on this instance. Reads index entries by voicemail id, and writes store them sorted by id
 * or delete the key when none remain.
 */
package com.ixlalio.umc.grid.compose.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SharedPreferencesVoicemailTranscriptValidationCache(
    context: Context,
    private val gson: Gson = Gson(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : VoicemailTranscriptValidationCache {

    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )
    /**
     * One lock for every account; the Locked helpers expect the caller to already hold it.
     */
    private val mutex = Mutex()

    override suspend fun read(accountKey: String): Map<Int, TranscriptValidationEntry> = withContext(ioDispatcher) {
        mutex.withLock {
            readLocked(storageKey(accountKey))
        }
    }

    override suspend fun replace(accountKey: String, entries: Collection<TranscriptValidationEntry>) = withContext(ioDispatcher) {
        mutex.withLock {
            writeLocked(storageKey(accountKey), entries)
        }
    }

    override suspend fun remove(accountKey: String, voicemailId: Int) = withContext(ioDispatcher) {
        mutex.withLock {
            val key = storageKey(accountKey)
            // If the removed entry was the last one, the remaining list is empty and writeLocked
            // deletes the key instead of storing an empty payload.
            val remaining = readLocked(key).values.filterNot { it.voicemailId == voicemailId }
            writeLocked(key, remaining)
        }
    }

    // Unreadable or outdated payloads are dropped from storage.
    private fun readLocked(key: String): Map<Int, TranscriptValidationEntry> {
        val rawPayload = preferences.getString(key, null) ?: return emptyMap()
        val payload = runCatching {
            gson.fromJson(rawPayload, CachePayload::class.java)
        }.getOrNull()

        if (payload == null || payload.version != CACHE_VERSION) {
            preferences.edit().remove(key).commit()
            return emptyMap()
        }

        // Entries with non-positive ids are skipped, and duplicate ids keep the last one; any
        // failure here, such as entries decoded as null, also clears the key.
        return runCatching {
            payload.entries.asSequence()
                .filter { it.voicemailId > 0 }
                .associateBy { it.voicemailId }
        }.getOrElse {
            preferences.edit().remove(key).commit()
            emptyMap()
        }
    }

    private fun writeLocked(key: String, entries: Collection<TranscriptValidationEntry>) {
        val editor = preferences.edit()
        if (entries.isEmpty()) {
            editor.remove(key)
        } else {
            // The version field takes its default, CACHE_VERSION, so readLocked accepts what is
            // written here.
            val payload = CachePayload(entries = entries.sortedBy { it.voicemailId })
            editor.putString(key, gson.toJson(payload))
        }

        // commit() writes synchronously and returns false on failure, which reaches the caller as
        // this exception.
        if (!editor.commit()) {
            throw IllegalStateException("Failed to persist transcript validation cache")
        }
    }

    // Preference key built from the SHA-256 hex digest of the account key.
    private fun storageKey(accountKey: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(accountKey.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, for example 0x0A gives "0a", so the suffix
        // is always 64 characters.
        return "account_${digest.joinToString(separator = "") { byte ->
            (byte.toInt() and 0xFF).toString(16).padStart(2, '0')
        }}"
    }

    private data class CachePayload(
        val version: Int = CACHE_VERSION,
        val entries: List<TranscriptValidationEntry> = emptyList()
    )

    private companion object {
        const val PREFERENCES_NAME = "voicemail_transcript_validation_cache"
        /**
         * Stored payloads with any other version are deleted on read, so changing this invalidates
         * every cache.
         */
        const val CACHE_VERSION = 1
    }
}
