/*
 * Turns a phone number into a country name, and for a few countries into an area name, using maps
 * of prefix to name read from JSON files in the app's assets. getCountryCodes reads the country
 * map once and caches it for the caller to pass into findCountryByPhoneNumber. That method strips
 * formatting from the number and finds the longest matching country prefix. If a context is given
 * and that prefix has an area file, it then looks for the longest matching area prefix. When the
 * country prefix equals dialingPrefix, the country name is left out of the result.
 */
package com.ixlalio.umc.utils.ui

import android.content.Context
import kotlinx.serialization.json.Json

/**
 * Загружает `country_codes.json` из assets и определяет страну/регион по номеру телефона.
 */
object CountryCodeRepository {

    /**
     * Null until the first successful getCountryCodes call, then reused; if loading throws, it
     * stays null and the next call tries again.
     */
    private var cache: Map<String, String>? = null

    fun getCountryCodes(context: Context): Map<String, String> {
        return cache ?: loadCountryCodes(context).also { cache = it }
    }

    /**
     * Being public, calling this directly skips the cache and rereads the file every time.
     */
    fun loadCountryCodes(context: Context): Map<String, String> {
        val jsonString = context.assets.open("country_codes.json")
            .bufferedReader()
            .use { it.readText() }
        return Json.decodeFromString<Map<String, String>>(jsonString)
    }

    // Maps country code (prefix) to a more detailed region/area code JSON file (if available)
    private val areaCodeFileByCountryCode = mapOf(
        "49" to "de_area_codes.json", // Germany
        "34" to "es_area_codes.json", // Spain
        "31" to "nl_area_codes.json", // Netherlands
        "44" to "uk_area_codes.json", // United Kingdom
        "41" to "ch_area_codes.json", // Switzerland
        "43" to "at_area_codes.json", // Austria
    )

    // Simple cache for loaded area code maps; failed loads are not cached
    private val areaCodesCache: MutableMap<String, Map<String, String>> = mutableMapOf()

    /**
     * Returns null when the file can't be opened or decoded. Only successful loads are cached, so
     * a failed file is retried on each lookup.
     */
    private fun getAreaCodes(context: Context, fileName: String): Map<String, String>? {
        areaCodesCache[fileName]?.let { return it }
        val loaded = runCatching {
            val jsonString = context.assets.open(fileName)
                .bufferedReader()
                .use { it.readText() }
                .removePrefix("\uFEFF")

            // Keys are trimmed so stray whitespace in the file doesn't break exact prefix lookups.
            // They are matched against the whole normalized number, so they must include the
            // country digits, e.g. "4930" rather than "30".
            Json.decodeFromString<Map<String, String>>(jsonString)
                .mapKeys { (key, _) -> key.trim() }
        }.getOrNull()
        if (loaded != null) {
            areaCodesCache[fileName] = loaded
        }
        return loaded
    }

    /**
     * Only spaces, dashes and parentheses are stripped, then one leading "+" and one leading "00".
     * For example, "+49 (30) 123-45" becomes "493012345" and "0044 20" becomes "4420". Other
     * characters stay.
     */
    private fun normalizePhoneNumber(rawNumber: String): String =
        rawNumber
            .replace(" ", "")
            .replace("-", "")
            .replace("(", "")
            .replace(")", "")
            .removePrefix("+")
            .removePrefix("00")

    private fun findBestPrefixMatch(
        normalizedNumber: String,
        codes: Map<String, String>
    ): Pair<String, String>? {
        // Tries the longest prefix first, so a longer, more specific key wins over a shorter one.
        // An empty number skips the loop and returns null.
        for (length in normalizedNumber.length downTo 1) {
            val prefix = normalizedNumber.take(length)
            val region = codes[prefix]
            if (region != null) return prefix to region
        }
        return null
    }

    fun findCountryByPhoneNumber(
        rawNumber: String,
        countryCodes: Map<String, String>,
        context: Context? = null,
        dialingPrefix: String? = null
    ): String? {
        val normalizedNumber = normalizePhoneNumber(rawNumber)
        val (countryCode, countryName) = findBestPrefixMatch(normalizedNumber, countryCodes) ?: return null

        // Try to find a more specific area code name when an area-code JSON is available
        if (context != null) {
            val areaCodeFile = areaCodeFileByCountryCode[countryCode]
            if (areaCodeFile != null) {
                val areaCodes = getAreaCodes(context, areaCodeFile)
                val areaCodeMatch = areaCodes?.let { findBestPrefixMatch(normalizedNumber, it)?.second }
                // A blank area name falls back to the country-level result below.
                if (!areaCodeMatch.isNullOrBlank()) {
                    // With dialingPrefix "49", a match on "4930" returns only the area name; with
                    // any other dialingPrefix it returns "<country>, <area>".
                    return if (countryCode == dialingPrefix) areaCodeMatch else "$countryName, $areaCodeMatch"
                }
            }
        }

        // A number from the caller's own dialing prefix with no area match yields null, not the
        // country name.
        return if (countryCode == dialingPrefix) null else countryName
    }
}
