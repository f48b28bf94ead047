/*
 * Detects and removes a leftover Hawk2.xml preferences file in the app's shared_prefs directory.
 * Both methods build that path from the application data directory; removal also clears every
 * entry in the app's named SharedPreferences store before deleting the file.
 */
package com.galvevik.vera.grid.helper

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File

class HawkDetectionHelper {
    companion object {
        val TAG = HawkDetectionHelper::class.toString()

        fun doesHawkPrefsExist(appContext: Context): Boolean {
            val dataDir = appContext.applicationInfo.dataDir
            val prefsDir = File(dataDir, "shared_prefs")
            val prefFile = File(prefsDir, "Hawk2.xml")
            Log.w(TAG, "Hawk file found ${prefFile.exists()}")
            return prefFile.exists()
        }


        fun removeDeprecatedPrefs(appContext: Context): Boolean {
            Log.w(TAG, "Remove HAWK file")
            val dataDir = appContext.applicationInfo.dataDir
            val prefsDir = File(dataDir, "shared_prefs")
            val prefFile = File(prefsDir, "Hawk2.xml")
            val preferences: SharedPreferences =
                appContext.getSharedPreferences(
                    "com.galvevik.vera.grid.preferences",
                    Context.MODE_PRIVATE
                )
            val editor = preferences.edit()
            editor.clear()
            editor.apply()

            // apply() writes the cleared preferences asynchronously, and the result reports only
            // whether Hawk2.xml was deleted, so it is false when the file is already absent.
            return prefFile.delete()
        }
    }
}
