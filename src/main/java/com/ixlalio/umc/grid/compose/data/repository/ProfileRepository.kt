/*
 * Stores and fetches the cached ProfileEntity by delegating each call to the database's profile
 * DAO; fetching returns null when the DAO finds nothing.
 */
package com.ixlalio.umc.grid.compose.data.repository

import com.ixlalio.umc.grid.compose.data.local.db.AppDatabase
import com.ixlalio.umc.grid.compose.data.local.entity.ProfileEntity

class ProfileRepository(private val db: AppDatabase) {
    suspend fun saveProfileToCache(profile: ProfileEntity) {
        db.profileDao().insertProfile(profile)
    }

    suspend fun getCachedProfile(): ProfileEntity? {
        return db.profileDao().getProfile()
    }
}
