/*
 * Gives suspend access to the cached profile. Callers can save a whole profile, read it back, or
 * change only its status message or avatar by profile id; each call forwards to one profile DAO
 * method.
 */
package com.galvevik.vera.swyx.database.repository

import com.galvevik.vera.swyx.database.db.SwyxAppDatabase
import com.galvevik.vera.swyx.database.entity.SwyxProfileEntity

class SwyxProfileRepository(private val db: SwyxAppDatabase) {

    suspend fun saveProfileToCache(profile: SwyxProfileEntity) {
        db.profileDao().insertProfile(profile)
    }

    suspend fun getCachedProfile() = db.profileDao().getProfile()

    /**
     * Both field updates are keyed by id, so the caller needs the profile's id, for example from a
     * profile it read or saved earlier.
     */
    suspend fun updateStatusMessage(id: String, status: String) {
        db.profileDao().updateStatusMessage(id, status)
    }

    suspend fun updateAvatar(id: String, avatar: String) {
        db.profileDao().updateAvatar(id, avatar)
    }
}
