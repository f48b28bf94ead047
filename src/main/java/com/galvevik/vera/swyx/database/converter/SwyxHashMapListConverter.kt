/*
 * Converts a list of string-to-string maps to Gson JSON text and back for a Room column, creating
 * a new Gson on each call.
 */
package com.galvevik.vera.swyx.database.converter

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SwyxHashMapListConverter {
    @TypeConverter
    fun fromHashMapList(hashMapList: List<HashMap<String, String>>?): String? {
        return Gson().toJson(hashMapList)
    }

    @TypeConverter
    fun toHashMapList(json: String?): List<HashMap<String, String>>? {
        val type = object : TypeToken<List<HashMap<String, String>>>() {}.type
        // Gson returns null for null or empty text, so this gives null rather than an empty list.
        return Gson().fromJson(json, type)
    }
}
