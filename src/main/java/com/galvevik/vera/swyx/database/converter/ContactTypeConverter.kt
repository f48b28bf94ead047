/*
 * Room converter that stores a ContactType as its enum name and reads it back with valueOf, which
 * throws on an unknown name.
 */
package com.galvevik.vera.swyx.database.converter

import androidx.room.TypeConverter
import com.galvevik.vera.swyx.database.entity.ContactType

/**
 * Stores a contact type by its name.
 */
class ContactTypeConverter {

    @TypeConverter
    fun fromContactType(type: ContactType): String = type.name

    @TypeConverter
    fun toContactType(name: String): ContactType = ContactType.valueOf(name)
}
