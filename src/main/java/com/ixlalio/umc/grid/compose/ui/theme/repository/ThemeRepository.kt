/*
 * Holds a design-token theme parsed from a raw JSON resource and layers server-fetched overrides
 * on top of it, exposing the result as decoded ThemeAttributes plus Compose State counters. load()
 * must run first; setActiveThemeKey() then picks the top-level theme that reads and overrides
 * target. Each sync sends a HEAD request and compares its Last-Modified header with the value kept
 * in SharedPreferences, fetching with GET only when they differ or the HEAD fails. Fetched
 * variables are patched into the raw JSON of the active theme, and then every theme is re-resolved
 * and re-decoded; pictograms are handed to PictogramsRepository. Every change increments
 * themeVersion so Compose readers recompose.
 */
package com.ixlalio.umc.grid.compose.ui.theme.repository

import android.content.Context
import android.util.Log
import androidx.annotation.RawRes
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.ixlalio.umc.grid.compose.ui.theme.data.PictogramsData
import com.ixlalio.umc.grid.compose.ui.theme.data.ThemeAttributes
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ThemeRepository {

    /**
     * ignoreUnknownKeys lets theme entries carry fields that ThemeAttributes does not declare
     * without failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * cachedRootJson keeps the unresolved JSON, with "{a.b}" references intact, so overrides can
     * be patched in and references resolved again; cachedThemeFile is the resolved, decoded form
     * returned by theme().
     */
    private var cachedRootJson: JsonObject? = null
    private var cachedThemeFile: Map<String, ThemeAttributes>? = null
    /**
     * Null until setActiveThemeKey() runs; while null, readValueFromActiveTheme returns null and
     * applyApiOverrides changes nothing.
     */
    private var activeThemeKey: String? = null

    /**
     * Merged light or dark map plus the static map from the last successful variables fetch,
     * holding every value and not only colors; load() empties it.
     */
    internal var cachedVariables: Map<String, String> = emptyMap()

    /**
     * True when the last fetched merged map was non-empty; it is persisted so load() can restore
     * it before any network reply arrives.
     */
    private val _hasCustomVariables = mutableStateOf(false)
    val hasCustomVariables: State<Boolean> get() = _hasCustomVariables

    /**
     * Public read-only access to a custom variable value (flat key).
     * Returns null if not present.
     */
    fun readVariable(key: String): String? = cachedVariables[key]

    private const val PREFS_NAME = "theme_repository_prefs"

    /**
     * These keys hold the Last-Modified header last stored for each endpoint; a HEAD reply that
     * matches the stored header skips the GET.
     */
    private const val KEY_LAST_MODIFIED_VARIABLES = "last_modified_variables"
    private const val KEY_LAST_MODIFIED_PICTOGRAMS = "last_modified_pictograms"

    private fun getPrefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun getStoredLastModified(context: Context, key: String): String? =
        getPrefs(context).getString(key, null)

    /**
     * SharedPreferences treats putString with null as a removal, so a response without
     * Last-Modified clears the stored value and the next HEAD will not match; apply() writes
     * asynchronously.
     */
    private fun saveLastModified(context: Context, key: String, value: String?) {
        getPrefs(context).edit().putString(key, value).apply()
    }

    private const val KEY_HAS_CUSTOM_VARIABLES = "has_custom_variables"

    private fun getStoredHasCustomVariables(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_HAS_CUSTOM_VARIABLES, false)

    private fun saveHasCustomVariables(context: Context, hasCustomVariables: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_HAS_CUSTOM_VARIABLES, hasCustomVariables).apply()
    }

    private const val TAG = "ThemeRepo"
    /**
     * Incremented after load, a change of active key, a variables fetch and applyApiOverrides; its
     * value has no meaning beyond signalling change.
     */
    private val _themeVersion = mutableStateOf(0)
    val themeVersion: State<Int> get() = _themeVersion

    fun load(context: Context, @RawRes rawResId: Int) {
        // Overrides from an earlier fetch are dropped because the theme is rebuilt from the
        // resource. The flag comes from prefs so it is known before the fetch returns.
        // The stored Last-Modified values are cleared so the next syncs fetch and reapply them;
        // pictogram overrides are likewise dropped by PictogramsRepository.load(), run beside this.
        cachedVariables = emptyMap()
        getPrefs(context).edit().remove(KEY_LAST_MODIFIED_VARIABLES).remove(KEY_LAST_MODIFIED_PICTOGRAMS).apply()
        _hasCustomVariables.value = getStoredHasCustomVariables(context)

        // Strips a leading byte-order mark, which readText keeps, so the parser sees the JSON text
        // first.
        val jsonString = context.resources.openRawResource(rawResId)
            .bufferedReader()
            .use { it.readText() }
            .removePrefix("\uFEFF")

        // jsonObject throws if the resource's top level is not a JSON object.
        val originalRoot = json.parseToJsonElement(jsonString).jsonObject
        cachedRootJson = originalRoot

        // Each top-level theme is resolved on its own, so a reference is looked up only inside the
        // theme that contains it; entries that are not objects are passed through unchanged.
        val resolvedRoot = JsonObject(
            originalRoot.mapValues { (_, rootTheme) ->
                val rootObj = rootTheme as? JsonObject ?: return@mapValues rootTheme
                resolveThemeReferences(rootObj)
            }
        )

        cachedThemeFile = json.decodeFromJsonElement(themeFileSerializer, resolvedRoot)

        Log.d(TAG, "load(): theme loaded. rootKeys=${originalRoot.keys.size}")

        _themeVersion.value += 1
    }

    /**
     * Throws IllegalStateException before load() and IllegalArgumentException for an unknown key,
     * listing the sorted keys. Setting the current key again returns without incrementing the
     * version. Overrides already patched into another theme stay in that theme; the newly active
     * theme gets them only from a later applyApiOverrides.
     */
    fun setActiveThemeKey(key: String) {
        checkNotNull(cachedRootJson) { "ThemeRepository.load() must be called first!" }
        val root = cachedRootJson!!

        require(root.containsKey(key)) {
            "Theme key '$key' missing in JSON. Available keys: ${root.keys.sorted()}"
        }

        if (activeThemeKey == key) return

        activeThemeKey = key
        Log.d(TAG, "setActiveThemeKey(): $key")

        _themeVersion.value += 1
    }

    /**
     * Returns every theme keyed by its top-level name, not just the active one, with references
     * already resolved.
     */
    fun theme(): Map<String, ThemeAttributes> =
        checkNotNull(cachedThemeFile) { "ThemeRepository.load() must be called first!" }

    /**
     * Reads the unresolved JSON, so patched overrides are visible but a reference value comes back
     * as its raw "{...}" text. For example, "color-brand-500" maps to the path color, brand, 500,
     * and the method returns that node's "value" string.
     */
    fun readValueFromActiveTheme(flatKey: String): String? {
        val root = cachedRootJson ?: return null
        val themeKey = activeThemeKey ?: return null
        val theme = root[themeKey] as? JsonObject ?: return null

        val path = flatKeyToPath(flatKey)

        var node: JsonElement = theme
        for (part in path) {
            val obj = node as? JsonObject ?: return null
            node = obj[part] ?: return null
        }

        // A path that ends at a primitive instead of an object with "value" yields null.
        val leaf = node as? JsonObject ?: return null
        return (leaf["value"] as? JsonPrimitive)?.contentOrNull
    }

    /**
     * Sync variables if Last-Modified differs. Delegates to fetchVariables().
     */
    fun syncVariablesIfNeeded(
        context: Context,
        accountId: Int,
        applyDark: Boolean = false,
        debug: Boolean = false,
        debugKeys: Set<String> = emptySet(),
        onDone: (() -> Unit)? = null
    ) {
        // A failed or non-2xx HEAD falls back to a GET without a header, so fetchVariables stores
        // the GET's own Last-Modified. A matching header skips the GET. Otherwise the HEAD header
        // is passed on. In every path onDone is called exactly once, here or in fetchVariables.
        val api = com.ixlalio.umc.grid.compose.ui.theme.ThemeApi.getInstance()

        api.headVariables(accountId.toString()).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (!response.isSuccessful) {
                    Log.w(TAG, "headVariables: not successful code=${response.code()}, fallback to GET")
                    fetchVariables(context, accountId, applyDark, debug, debugKeys, onDone = onDone)
                    return
                }


                val remoteLastModified = response.headers()["Last-Modified"]
                val localLastModified = getStoredLastModified(context, KEY_LAST_MODIFIED_VARIABLES)

                Log.d(TAG, "headVariables: remoteLastModified=$remoteLastModified localLastModified=$localLastModified")

                // A missing remote header never counts as unchanged, so a server that sends no
                // Last-Modified always gets a full GET. load() clears the stored header, so the
                // first sync after a load always fetches.
                if (remoteLastModified != null && remoteLastModified == localLastModified) {
                    Log.d(TAG, "headVariables: unchanged, skipping GET /variables.json")
                    onDone?.invoke()
                    return
                }

                fetchVariables(
                    context = context,
                    accountId = accountId,
                    applyDark = applyDark,
                    debug = debug,
                    debugKeys = debugKeys,
                    remoteLastModified = remoteLastModified,
                    onDone = onDone
                )
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.w(TAG, "headVariables failed, fallback to GET", t)

                fetchVariables(context, accountId, applyDark, debug, debugKeys, onDone = onDone)
            }
        })
    }

    /**
     * Fetch variables from API and apply as overrides on top of the loaded theme JSON.
     *
     * applyDark = false -> use response.light
     * applyDark = true  -> use response.dark
     *
     * After applying, we invalidate composables by bumping [themeVersion].
     *
     * Also persists the "Last-Modified" header (if provided by server) so future HEAD checks can:
     * - avoid downloading the full variables.json when unchanged
     */
    private fun fetchVariables(
        context: Context,
        accountId: Int,
        applyDark: Boolean = false,
        debug: Boolean = false,
        debugKeys: Set<String> = emptySet(),
        remoteLastModified: String? = null,
        onDone: (() -> Unit)? = null
    ) {
        val api = com.ixlalio.umc.grid.compose.ui.theme.ThemeApi.getInstance()

        api.getVariables(accountId.toString()).enqueue(object : retrofit2.Callback<com.ixlalio.umc.grid.compose.ui.theme.data.VariablesResponse> {
            override fun onResponse(
                call: Call<com.ixlalio.umc.grid.compose.ui.theme.data.VariablesResponse>,
                response: Response<com.ixlalio.umc.grid.compose.ui.theme.data.VariablesResponse>
            ) {
                if (!response.isSuccessful) {
                    Log.w(TAG, "getVariables: not successful code=${response.code()}")
                    onDone?.invoke()
                    return
                }

                val body = response.body()
                if (body == null) {
                    Log.w(TAG, "getVariables: empty body")
                    onDone?.invoke()
                    return
                }

                // staticMap is put last, so on a duplicate key the static value wins: light
                // {"a":"#111"} plus static {"a":"#222"} gives "#222".
                val overrides = if (applyDark) body.dark else body.light
                val merged = buildMap {
                    putAll(overrides)
                    putAll(body.staticMap)
                }

                // Counts all merged entries, including non-color ones that are never patched into
                // the theme.
                val hasCustomVariables = merged.isNotEmpty()
                cachedVariables = merged
                _hasCustomVariables.value = hasCustomVariables
                saveHasCustomVariables(context, hasCustomVariables)
                _themeVersion.value += 1

                if (debug) {
                    Log.d(TAG, "getVariables: received keys=${merged.size} activeThemeKey=$activeThemeKey")
                    Log.d(TAG, "getVariables: sampleKeys=${merged.keys.take(20)}")
                }

                // Only values that look like CSS colors are patched into the theme JSON; the
                // others can be read only through readVariable().
                val colorOverrides = merged.filterValues { it.isColorTokenValue() }

                Log.d(TAG, "getVariables: colorOverrides=${colorOverrides.size} (from merged=${merged.size})")

                Log.d(TAG, "WILL-APPLY color-brand-500 raw=${merged["color-brand-500"]}")
                Log.d(TAG, "API-VALUE color-brand-500 raw=${merged["color-brand-500"]}")
                applyApiOverrides(colorOverrides, debug, debugKeys)

                // Prefers the header from the HEAD request and falls back to the header on the GET
                // reply.
                val effectiveRemoteLastModified =
                    remoteLastModified ?: response.headers()["Last-Modified"]

                // Reached only after a non-empty successful body, so after a failed download the
                // stored value stays as it was and the change is still detected on the next sync.
                saveLastModified(context, KEY_LAST_MODIFIED_VARIABLES, effectiveRemoteLastModified)

                Log.d(
                    TAG,
                    "getVariables: version=${body.version} Last-Modified=$effectiveRemoteLastModified"
                )

                onDone?.invoke()
            }

            override fun onFailure(
                call: Call<com.ixlalio.umc.grid.compose.ui.theme.data.VariablesResponse>,
                t: Throwable
            ) {
                Log.w(TAG, "getVariables failed", t)
                onDone?.invoke()
            }
        })
    }

    /**
     * Follows the same HEAD, compare, then GET flow as syncVariablesIfNeeded, keyed on the
     * pictograms Last-Modified value.
     */
    fun syncPictogramsIfNeeded(
        context: Context,
        accountId: Int,
        debug: Boolean = false,
        onDone: (() -> Unit)? = null
    ) {
        val api = com.ixlalio.umc.grid.compose.ui.theme.ThemeApi.getInstance()

        api.headPictograms(accountId.toString()).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (!response.isSuccessful) {
                    Log.w(TAG, "headPictograms: not successful code=${response.code()}, fallback to GET")
                    fetchPictograms(context, accountId, debug, onDone = onDone)
                    return
                }

                val remoteLastModified = response.headers()["Last-Modified"]
                val localLastModified = getStoredLastModified(context, KEY_LAST_MODIFIED_PICTOGRAMS)

                Log.d(TAG, "headPictograms: remoteLastModified=$remoteLastModified localLastModified=$localLastModified")

                if (remoteLastModified != null && remoteLastModified == localLastModified) {
                    Log.d(TAG, "headPictograms: unchanged, skipping GET /pictograms.json")
                    onDone?.invoke()
                    return
                }

                fetchPictograms(
                    context = context,
                    accountId = accountId,
                    debug = debug,
                    remoteLastModified = remoteLastModified,
                    onDone = onDone
                )
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.w(TAG, "headPictograms failed, fallback to GET", t)
                fetchPictograms(context, accountId, debug, onDone = onDone)
            }
        })
    }

    private fun fetchPictograms(
        context: Context,
        accountId: Int,
        debug: Boolean = false,
        remoteLastModified: String? = null,
        onDone: (() -> Unit)? = null
    ) {
        val api = com.ixlalio.umc.grid.compose.ui.theme.ThemeApi.getInstance()

        api.getPictograms(accountId.toString()).enqueue(object : Callback<PictogramsData> {
            override fun onResponse(call: Call<PictogramsData>, response: Response<PictogramsData>) {
                if (!response.isSuccessful) {
                    Log.w(TAG, "getPictograms: not successful code=${response.code()}")
                    onDone?.invoke()
                    return
                }

                val body = response.body()
                if (body == null) {
                    Log.w(TAG, "getPictograms: empty body")
                    onDone?.invoke()
                    return
                }

                // Both light and dark overrides are handed over together, unlike variables, where
                // one side is chosen by applyDark.
                PictogramsRepository.applyOverrides(lightOverrides = body.light, darkOverrides = body.dark)

                val effectiveRemoteLastModified =
                    remoteLastModified ?: response.headers()["Last-Modified"]

                saveLastModified(context, KEY_LAST_MODIFIED_PICTOGRAMS, effectiveRemoteLastModified)

                if (debug) {
                    Log.d(TAG, "getPictograms: light=${body.light.size}, dark=${body.dark.size}")
                    Log.d(TAG, "getPictograms: Last-Modified=$effectiveRemoteLastModified")
                }

                onDone?.invoke()
            }

            override fun onFailure(call: Call<PictogramsData>, t: Throwable) {
                Log.w(TAG, "getPictograms failed, using local pictograms fallback", t)
                onDone?.invoke()
            }
        })
    }

    /**
     * Makes the next sync of both endpoints do a full GET; it leaves the in-memory state and the
     * stored custom-variables flag untouched.
     */
    fun clearSyncMetadata(context: Context) {
        getPrefs(context).edit()
            .remove(KEY_LAST_MODIFIED_VARIABLES)
            .remove(KEY_LAST_MODIFIED_PICTOGRAMS)
            .apply()

        Log.d(TAG, "clearSyncMetadata(): cleared stored Last-Modified values")
    }

    /**
     * Returns with only a log line when load() has not run, when no key is active, when the active
     * entry is not an object, or when the map is empty. Otherwise it patches each key into the
     * active theme's raw JSON, rebuilds the root, re-resolves and re-decodes all themes, and
     * increments themeVersion.
     */
    fun applyApiOverrides(
        overrides: Map<String, String>,
        debug: Boolean = false,
        debugKeys: Set<String> = emptySet()
    ) {
        val root = cachedRootJson ?: run {
            Log.w(TAG, "applyApiOverrides: cachedRootJson is null (did you call load()?)")
            return
        }

        val themeKey = activeThemeKey ?: run {
            Log.w(TAG, "applyApiOverrides: activeThemeKey is null (did you call setActiveThemeKey()?)")
            return
        }

        val theme = root[themeKey] as? JsonObject ?: run {
            Log.w(TAG, "applyApiOverrides: root[$themeKey] is not a JsonObject")
            return
        }

        if (overrides.isEmpty()) {
            Log.w(TAG, "applyApiOverrides: overrides is EMPTY -> nothing will change")
            return
        }

        var updatedTheme = theme
        var touched = 0
        var matchedExisting = 0

        for ((flatKey, newValue) in overrides) {
            val path = flatKeyToPath(flatKey)
            // A key made only of dashes or blanks produces an empty path and is skipped.
            if (path.isEmpty()) continue

            val shouldLog = debug || debugKeys.contains(flatKey)

            // Checked against the theme as it was before this call, so matchedExisting counts only
            // paths that were already present; missing paths are still patched, with objects
            // created along the way.
            val existedBefore = pathExists(theme, path)
            if (existedBefore) matchedExisting++

            val beforeValue = runCatching { readValueFromJsonObject(updatedTheme, path) }.getOrNull()

            updatedTheme = patchJsonObjectValue(
                obj = updatedTheme,
                path = path,
                newValue = newValue
            )

            val afterValue = runCatching { readValueFromJsonObject(updatedTheme, path) }.getOrNull()

            if (shouldLog) {
                Log.d(
                    TAG,
                    "PATCH: $flatKey=$newValue path=$path BEFORE=$beforeValue AFTER=$afterValue"
                )
            }

            // Counts every key with a non-empty path, whether or not its value actually changed.
            touched++
        }

        val updatedRoot = root.toMutableMap()
        updatedRoot[themeKey] = updatedTheme
        cachedRootJson = JsonObject(updatedRoot)

        // Resolving again from the patched raw JSON lets any token that references a patched
        // value, such as "{color.brand.500}", pick up the new value.
        val resolvedRoot = JsonObject(
            cachedRootJson!!.mapValues { (_, rootTheme) ->
                val rootObj = rootTheme as? JsonObject ?: return@mapValues rootTheme
                resolveThemeReferences(rootObj)
            }
        )

        cachedThemeFile = json.decodeFromJsonElement(themeFileSerializer, resolvedRoot)

        _themeVersion.value += 1

        Log.d(
            TAG,
            "applyApiOverrides: activeKey=$themeKey applied=$touched requested=${overrides.size} matchedExistingPaths=$matchedExisting"
        )

        Log.d(TAG, "REPO-AFTER-APPLY color-brand-500 = ${readValueFromActiveTheme("color-brand-500")}")
        debugKeys.forEach { k ->
            Log.d(TAG, "POST-APPLY $k = ${readValueFromActiveTheme(k)}")
        }
    }

    private fun readValueFromJsonObject(obj: JsonObject, path: List<String>): String? {
        var node: JsonElement = obj
        for (part in path) {
            val current = node as? JsonObject ?: return null
            node = current[part] ?: return null
        }

        val leaf = node as? JsonObject ?: return null
        return (leaf["value"] as? JsonPrimitive)?.contentOrNull
    }

    /**
     * Uses a case-sensitive prefix test only, so "RGB(" or a named color such as "red" is not
     * treated as a color.
     */
    private fun String.isColorTokenValue(): Boolean {
        val v = trim()
        return v.startsWith("rgb(") ||
                v.startsWith("rgba(") ||
                v.startsWith("#") ||
                v.startsWith("hsl(") ||
                v.startsWith("hsla(")
    }

    private fun pathExists(root: JsonObject, path: List<String>): Boolean {
        var node: JsonElement = root
        for (part in path) {
            val obj = node as? JsonObject ?: return false
            node = obj[part] ?: return false
        }
        return true
    }

    /**
     * Splits on dashes and drops blank parts. Keys with fewer than three parts are returned as
     * they are. For the color brand, neutral and accent groups, the tail stays joined, so
     * "color-brand-primary-500" becomes color, brand, "primary-500". Other keys split fully, so
     * "spacing-md-x" becomes spacing, md, x.
     */
    private fun flatKeyToPath(flatKey: String): List<String> {
        val parts = flatKey.split("-").filter { it.isNotBlank() }

        if (parts.size < 3) return parts

        if (parts[0] == "color" && (parts[1] == "brand" || parts[1] == "neutral" || parts[1] == "accent")) {
            val group = parts[1]
            val rest = parts.drop(2).joinToString("-")
            return listOf("color", group, rest)
        }

        return parts
    }

    /**
     * Builds new objects down the path and leaves the input unchanged. At the last key it sets
     * "value" while keeping the leaf's other fields. A child that is missing or is not an object
     * is replaced by an empty object before recursing.
     */
    private fun patchJsonObjectValue(
        obj: JsonObject,
        path: List<String>,
        newValue: String
    ): JsonObject {
        if (path.isEmpty()) return obj

        val key = path.first()
        val rest = path.drop(1)

        val existingChild = obj[key]

        return if (rest.isEmpty()) {
            val leaf = (existingChild as? JsonObject) ?: buildJsonObject { }

            val updatedLeaf = leaf.toMutableMap().apply {
                put("value", JsonPrimitive(newValue))
            }.let { JsonObject(it) }

            JsonObject(obj.toMutableMap().apply { put(key, updatedLeaf) })
        } else {
            val childObj = existingChild as? JsonObject ?: buildJsonObject { }
            val updatedChild = patchJsonObjectValue(childObj, rest, newValue)

            JsonObject(obj.toMutableMap().apply { put(key, updatedChild) })
        }
    }

    /**
     * Uses the theme itself as the lookup root, so references are paths from the top of the same
     * theme.
     */
    private fun resolveThemeReferences(theme: JsonObject): JsonObject =
        resolveElement(theme, theme).jsonObject

    /**
     * Replaces only string "value" fields; a non-string "value" primitive is kept, and a "value"
     * object is walked like any other child.
     */
    private fun resolveElement(root: JsonObject, element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(
            element.mapValues { (key, value) ->
                if (key == "value" && value is JsonPrimitive && value.isString) {
                    JsonPrimitive(resolveReference(root, value.content))
                } else {
                    resolveElement(root, value)
                }
            }
        )
        else -> element
    }

    /**
     * Only a string that is a whole "{a.b.c}" reference is resolved; text such as "1px {a}" is
     * returned unchanged, as is a reference whose target or string value is missing. Chains are
     * followed: a "{b}" pointing to "{c}" pointing to "#fff" yields "#fff". In a cycle where a
     * refers to b and b refers to a, resolving a's value stops when b repeats and returns "{b}".
     */
    private fun resolveReference(
        root: JsonObject,
        raw: String,
        visited: Set<String> = emptySet()
    ): String {
        if (!raw.startsWith("{") || !raw.endsWith("}")) return raw

        val tokenPath = raw.removePrefix("{").removeSuffix("}")
        if (tokenPath in visited) {
            Log.w(TAG, "Circular theme reference detected: $tokenPath")
            return raw
        }

        val parts = tokenPath.split(".")
        val target = parts.fold(root as JsonElement?) { node, part ->
            (node as? JsonObject)?.get(part)
        } as? JsonObject ?: return raw

        val refValue = (target["value"] as? JsonPrimitive)?.contentOrNull ?: return raw
        return resolveReference(root, refValue, visited + tokenPath)
    }

    private val themeFileSerializer = MapSerializer(
        keySerializer = String.serializer(),
        valueSerializer = ThemeAttributes.serializer()
    )
}
