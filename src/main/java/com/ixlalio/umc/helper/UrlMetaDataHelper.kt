/*
 * Keeps two process-wide in-memory maps keyed by URL, one for image URLs and one for descriptions.
 * Adding again for a URL replaces the earlier value, and lookups return null for URLs never added.
 */
package com.ixlalio.umc.helper

object UrlMetaDataHelper {
    private val urlImages: MutableMap<String, String> = HashMap()
    private val urlDescriptions: MutableMap<String, String> = HashMap()

    fun addOrUpdateUrlImagesList(url: String, imageUrl: String) {
        urlImages[url] = imageUrl
    }

    fun addOrUpdateUrlDescriptionList(url: String, descriptionUrl: String) {
        urlDescriptions[url] = descriptionUrl
    }

    fun getUrlImageFromList(url: String): String? {
        return urlImages[url]
    }

    fun getUrlDescriptionFromList(url: String): String? {
        return urlDescriptions[url]
    }
}
