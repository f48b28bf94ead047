/*
 * Declares the Room queries for the contact table: a bulk insert that overwrites conflicting rows,
 * a fetch of all contacts of one ContactType, and the distinct chat ids of one type.
 */
package com.galvevik.vera.swyx.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galvevik.vera.swyx.database.entity.ContactType
import com.galvevik.vera.swyx.database.entity.SwyxContactEntity

@Dao
interface SwyxContactDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContacts(contacts: List<SwyxContactEntity>)

    @Query("SELECT * FROM contact WHERE type = :contactType")
    suspend fun getContactsByType(contactType: ContactType): List<SwyxContactEntity>

    /**
     * Defaults to Employee, so a call with no argument lists employees' chat ids; DISTINCT folds
     * repeats into one.
     */
    @Query("SELECT DISTINCT chatUserId FROM contact WHERE type = :contactType")
    suspend fun getEmployeeChatIds(contactType: ContactType = ContactType.Employee): List<String>
}
