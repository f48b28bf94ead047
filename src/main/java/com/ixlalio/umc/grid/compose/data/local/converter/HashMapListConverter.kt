/*
 * Room type converter that stores lists of string maps as Gson JSON text and parses that text back
 * into lists.
 */
package com.ixlalio.umc.grid.compose.data.local.converter

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class HashMapListConverter {

    @TypeConverter
    fun fromHashMapList(hashMapList: List<HashMap<String, String>>?): String? {
        val gson = Gson()
        return gson.toJson(hashMapList)
    }

    @TypeConverter
    fun toHashMapList(json: String?): List<HashMap<String, String>>? {
        val gson = Gson()
        // TypeToken keeps the full generic type, which a plain class literal would lose to
        // erasure.
        val type = object : TypeToken<List<HashMap<String, String>>>() {}.type
        return gson.fromJson(json, type)
    }
}
