/*
 * Stores a list of ContactNumber in one Room text column as Gson JSON and reads it back.
 */
package com.galvevik.vera.swyx.database.converter

import androidx.room.TypeConverter
import com.galvevik.vera.swyx.entity.model.ContactNumber
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ContactNumberListConverter {

    private val gson = Gson()

    @TypeConverter
    fun fromContactNumberList(numbers: List<ContactNumber>?): String {
        return gson.toJson(numbers)
    }

    @TypeConverter
    fun toContactNumberList(data: String?): List<ContactNumber> {
        // Null or empty text gives an empty list without calling Gson.
        if (data.isNullOrEmpty()) return emptyList()
        // The TypeToken keeps the element type, so Gson builds ContactNumber objects.
        val type = object : TypeToken<List<ContactNumber>>() {}.type
        return gson.fromJson(data, type)
    }
}
