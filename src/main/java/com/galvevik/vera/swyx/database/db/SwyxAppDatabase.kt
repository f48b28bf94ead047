/*
 * Provides one process-wide Room database for profiles and contacts. It is built from the
 * application context on the first request and cached until closeAndClearInstance closes it, after
 * which the next getInstance call builds a fresh one.
 */
package com.galvevik.vera.swyx.database.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.galvevik.vera.swyx.database.dao.SwyxContactDao
import com.galvevik.vera.swyx.database.dao.SwyxUserProfileDao

abstract class SwyxAppDatabase : RoomDatabase() {
    abstract fun profileDao(): SwyxUserProfileDao
    abstract fun contactDao(): SwyxContactDao

    companion object {
        const val SWYX_DATABASE_NAME = "swyx_app_db"

        @Volatile
        private var INSTANCE: SwyxAppDatabase? = null

        fun getInstance(context: Context,): SwyxAppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checks again under the lock, so only the first of several racing callers builds
                // the database.
                INSTANCE?.let { return it }
                val appContext = context.applicationContext

                val instance =
                    Room.databaseBuilder(context = appContext, klass = SwyxAppDatabase::class.java, name = SWYX_DATABASE_NAME)
                        .fallbackToDestructiveMigration(true)
                        .build()

                INSTANCE = instance
                instance
            }
        }

        /** Close and clear cached instance. */
        fun closeAndClearInstance() {
            INSTANCE?.close()
            INSTANCE = null
        }
    }
}
