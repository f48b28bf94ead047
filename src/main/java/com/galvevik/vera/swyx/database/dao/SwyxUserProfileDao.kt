/*
 * Declares Room access to the profile table: an insert that replaces on conflict, a read of at
 * most one row, and two single-column updates keyed by id.
 */
package com.galvevik.vera.swyx.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galvevik.vera.swyx.database.entity.SwyxProfileEntity

@Dao
interface SwyxUserProfileDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProfile(profile: SwyxProfileEntity)

    /**
     * LIMIT 1 with no ORDER BY returns any one row if several exist, and null if the table is
     * empty.
     */
    @Query("SELECT * FROM profile LIMIT 1")
    suspend fun getProfile(): SwyxProfileEntity?

    @Query("UPDATE profile SET customPresenceState = :status WHERE id = :id")
    suspend fun updateStatusMessage(id: String, status: String)

    @Query("UPDATE profile SET avatar = :avatar WHERE id = :id")
    suspend fun updateAvatar(id: String, avatar: String)
}
