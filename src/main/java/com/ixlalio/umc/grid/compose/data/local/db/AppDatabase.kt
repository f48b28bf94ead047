/*
 * Hands out one Room database per process for the cached profile. getInstance reads the volatile
 * field, and only on a miss locks the companion and checks again before building, so concurrent
 * first calls build it once. A schema version with no migration path drops and recreates the
 * tables.
 */
package com.ixlalio.umc.grid.compose.data.local.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ixlalio.umc.grid.compose.data.local.dao.UserProfileDao

/** The grid build's own database: the cached profile of the profile tab. */
abstract class AppDatabase : RoomDatabase() {
    abstract fun profileDao(): UserProfileDao

    companion object {
        const val DATABASE_NAME = "coligo_app_db"

        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context = context.applicationContext, klass = AppDatabase::class.java, name = DATABASE_NAME)
                    .fallbackToDestructiveMigration(true)
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
