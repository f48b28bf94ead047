/*
 * Keeps an in-memory table from label key to per-language text, first filled from a raw JSON
 * resource by load and then extended with server labels. syncLabelsIfNeeded sends a HEAD request
 * and compares its Last-Modified header with the value stored in SharedPreferences, and calls
 * fetchLabels when they differ or the check fails. fetchLabels merges the body through
 * applyOverrides and stores the new Last-Modified. Lookups try the requested language, then a
 * fallback language, then any translation present. load replaces the whole table and clears the
 * stored timestamp, so calling it after a sync drops server labels until the next download.
 */
package com.ixlalio.umc.grid.compose.ui.theme.repository

import android.content.Context
import android.util.Log
import com.galvevik.vera.BuildConfig
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.ThemeApi
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.ui.theme.data.LabelsData
import java.util.Locale
import kotlinx.serialization.json.Json
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object LabelsRepository {
    private const val FALLBACK_LANGUAGE = "en"
    private const val AI_LABEL_KEY = "ai"
    private const val PREFS_NAME = "labels_repository_prefs"
    private const val KEY_LAST_MODIFIED_LABELS = "last_modified_labels"
    private const val TAG = "LabelsRepo"

    /**
     * Unknown JSON fields are skipped, and with explicitNulls off a missing nullable field decodes
     * as null instead of failing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }

    /**
     * The outer key is the label key and the inner map goes from language key to text. load and
     * clear replace it, and applyOverrides swaps in a merged copy.
     */
    private var cachedLabels: Map<String, Map<String, String>> = emptyMap()
    /**
     * This is the in-memory copy of the last Last-Modified header written by fetchLabels.
     * syncLabelsIfNeeded compares against the copy persisted in preferences, not this field.
     */
    var lastModified: String? = null
        private set
    var versionName: String? = null
        private set

    private fun getPrefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    internal fun getStoredLastModified(context: Context): String? =
        getPrefs(context).getString(KEY_LAST_MODIFIED_LABELS, null)

    /**
     * A null value removes the key, leaving the same stored state as clearSyncMetadata. apply()
     * writes to disk asynchronously.
     */
    internal fun saveLastModified(context: Context, value: String?) {
        getPrefs(context).edit().putString(KEY_LAST_MODIFIED_LABELS, value).apply()
    }

    fun clearSyncMetadata(context: Context) {
        getPrefs(context).edit().remove(KEY_LAST_MODIFIED_LABELS).apply()
        lastModified = null
        Log.d(TAG, "clearSyncMetadata(): cleared stored Last-Modified")
    }

    fun load(context: Context, rawResId: Int) {
        val raw = context.resources.openRawResource(rawResId).bufferedReader().use { it.readText() }
        // Strips a leading UTF-8 byte order mark so the parser sees the JSON text first.
        val clean = raw.removePrefix("\uFEFF")
        val labelsData = json.decodeFromString(LabelsData.serializer(), clean)
        cachedLabels = labelsData.labels
        versionName = labelsData.version
        // Overrides are dropped above, so the next sync must fetch them again.
        clearSyncMetadata(context)
        Log.d(TAG, "load(): labels=${cachedLabels.size}, version=$versionName")
    }

    /**
     * Resets only in-memory state. The Last-Modified kept in preferences stays, so
     * syncLabelsIfNeeded still compares against it.
     */
    fun clear() {
        cachedLabels = emptyMap()
        versionName = null
        lastModified = null
        Log.d(TAG, "clear(): labels cleared")
    }

    fun applyOverrides(overrides: Map<String, Map<String, String>>) {
        if (overrides.isEmpty()) {
            Log.d(TAG, "applyOverrides(): empty overrides, skipping")
            return
        }
        // The merge works per key and per language. For example, cached {"ai":
        // {"en":"A","de":"B"}} with override {"ai": {"en":"X"}} gives {"en":"X","de":"B"}. Keys
        // absent from the overrides are kept.
        val merged = cachedLabels.toMutableMap()
        overrides.forEach { (key, values) ->
            val current = merged[key].orEmpty().toMutableMap()
            current.putAll(values)
            merged[key] = current
        }
        cachedLabels = merged
        Log.d(TAG, "applyOverrides(): applied=${overrides.size}, total=${cachedLabels.size}")
    }

    // Compares the remote Last-Modified header with the stored one and only downloads labels when it changed
    fun syncLabelsIfNeeded(context: Context, accountId: Int, debug: Boolean = false, onDone: (() -> Unit)? = null) {
        // Every path through both callbacks ends in onDone, either directly or through
        // fetchLabels, which invokes it on each of its own outcomes.
        ThemeApi.getInstance().headLabels(accountId.toString()).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (!response.isSuccessful) {
                    Log.w(TAG, "headLabels: not successful code=${response.code()}, fallback to GET")
                    fetchLabels(context, accountId, debug, onDone = onDone)
                    return
                }
                val remoteLastModified = response.headers().get("Last-Modified")
                val local = getStoredLastModified(context)
                Log.d(TAG, "headLabels: remoteLastModified=$remoteLastModified localLastModified=$local")
                // A missing remote header never counts as unchanged. If both the remote and the
                // stored value are null, the labels are still downloaded.
                if (remoteLastModified != null && remoteLastModified == local) {
                    Log.d(TAG, "headLabels: unchanged, skipping GET /labels.json")
                    onDone?.invoke()
                    return
                }
                fetchLabels(context, accountId, debug, remoteLastModified, onDone)
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.w(TAG, "headLabels failed, fallback to GET", t)
                fetchLabels(context, accountId, debug, onDone = onDone)
            }
        })
    }

    /**
     * remoteLastModified is only passed in after a successful HEAD. Error and failure fallbacks
     * leave it null.
     */
    internal fun fetchLabels(context: Context, accountId: Int, debug: Boolean = false, remoteLastModified: String? = null, onDone: (() -> Unit)? = null) {
        ThemeApi.getInstance().getLabels(accountId.toString()).enqueue(object : Callback<LabelsData> {
            override fun onResponse(call: Call<LabelsData>, response: Response<LabelsData>) {
                if (!response.isSuccessful) {
                    Log.w(TAG, "getLabels: not successful code=${response.code()}")
                    onDone?.invoke()
                    return
                }
                val body = response.body() ?: run {
                    Log.w(TAG, "getLabels: empty body")
                    onDone?.invoke()
                    return
                }
                if (debug) {
                    Log.d(TAG, "getLabels: version=${body.version}, labels=${body.labels.size}")
                    Log.d(TAG, "getLabels: keys=${body.labels.keys.take(20)}")
                }
                // The body is merged rather than replacing the table, so labels from the raw
                // resource that the server omits stay available.
                applyOverrides(body.labels)
                versionName = body.version
                // The HEAD header is used first, and this GET's own header only when that is null.
                // A null result is saved as well, which removes the stored value.
                lastModified = remoteLastModified ?: response.headers().get("Last-Modified")
                saveLastModified(context, lastModified)
                Log.d(TAG, "getLabels: Last-Modified=$lastModified version=$versionName")
                onDone?.invoke()
            }

            override fun onFailure(call: Call<LabelsData>, t: Throwable) {
                Log.w(TAG, "getLabels failed", t)
                onDone?.invoke()
            }
        })
    }

    /**
     * The requested language is normalized first, so "pt_BR" is looked up as "pt-br". Then the
     * fallback language is tried as given, then the first translation in the map. It returns null
     * only when the key itself is absent.
     */
    fun getLabel(key: String, language: String = Locale.getDefault().language, fallbackLanguage: String = FALLBACK_LANGUAGE): String? {
        val translations = cachedLabels[key] ?: return null
        return translations[normalizeLanguageKey(language)]
            ?: translations[fallbackLanguage]
            ?: translations.values.firstOrNull()
    }

    /**
     * For Locale("de","AT") the candidates are "de-AT", "de_AT", "de" and then "en". If none is
     * present, the first stored translation is returned.
     */
    fun getLocalizedLabel(key: String, locale: Locale = Locale.getDefault(), fallbackLanguage: String = FALLBACK_LANGUAGE): String? {
        val translations = cachedLabels[key] ?: return null
        return buildLanguageCandidates(locale, fallbackLanguage)
            .asSequence()
            .mapNotNull { candidate -> translations[candidate] }
            .firstOrNull()
            ?: translations.values.firstOrNull()
    }

    fun getShomiLabel(context: Context): String {
        val buildBrand = Brand.findBrandByBuildName(BuildConfig.FLAVOR)
        val defaultLabel = context.getString(R.string.shomi)

        // Only the neutral brand takes the "ai" label from the loaded labels
        if (buildBrand == Brand.NEUTRAL) {
            getLocalizedLabel(AI_LABEL_KEY)?.let { return it }
        }

        // Other brands keep their own shomi label
        return defaultLabel
    }

    fun hasLabel(key: String): Boolean {
        return cachedLabels.containsKey(key)
    }

    /**
     * This returns the current map itself. Later merges assign a new map, so a map obtained
     * earlier keeps its old contents.
     */
    fun getAll(): Map<String, Map<String, String>> {
        return cachedLabels
    }

    /**
     * buildSet keeps insertion order and drops duplicates. For an English locale without a country
     * the result is just ["en"], even though "en" is also the fallback.
     */
    private fun buildLanguageCandidates(locale: Locale, fallbackLanguage: String): List<String> {
        val language = locale.language.orEmpty().lowercase()
        val country = locale.country.orEmpty().uppercase()
        return buildSet {
            if (language.isNotBlank() && country.isNotBlank()) {
                add("$language-$country")
                add("${language}_${country}")
            }
            if (language.isNotBlank()) {
                add(language)
            }
            add(fallbackLanguage)
        }.toList()
    }

    /**
     * For example, " PT_br " becomes "pt-br".
     */
    private fun normalizeLanguageKey(language: String): String {
        return language.trim().replace('_', '-').lowercase()
    }
}
