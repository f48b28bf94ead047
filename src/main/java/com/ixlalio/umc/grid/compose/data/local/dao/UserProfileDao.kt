/*
 * Room DAO for one stored profile: an insert replaces any conflicting row, and the read returns a
 * single row or null when the table is empty.
 */
package com.ixlalio.umc.grid.compose.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ixlalio.umc.grid.compose.data.local.entity.ProfileEntity

@Dao
interface UserProfileDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProfile(profile: ProfileEntity)

    @Query("SELECT * FROM profile LIMIT 1")
    suspend fun getProfile(): ProfileEntity?
}
