package com.ixlalio.umc.swyx.repository

import android.content.Context
import android.content.SharedPreferences
import com.ixlalio.umca.App

/**
 * Stores the caller ID keys chosen for Swyx calls in shared preferences.
 */
public object SwyxCallerIdRepository {
    const val CALLER_ID_PREF: String = "caller_id_pref"
    const val CALLER_ID_KEY: String = "caller_id_key"
    const val TEMP_CALLER_ID_KEY: String = "temp_caller_id_key"
    /**
     * Hidden mode is stored as this literal value in place of a caller-id.
     */
    const val HIDDEN_KEY: String = "hidden_key"

    /**
     * Opened once on first access, so App.appContext must already be set by then.
     */
    private val prefs: SharedPreferences =
        App.appContext
            .getSharedPreferences(CALLER_ID_PREF, Context.MODE_PRIVATE)

    /**
     * Returns the caller-id currently in effect. The temporary
     * override takes precedence over the persisted default when it is
     * non-empty.
     */
    public fun getPreferredCallerIdString(): String {
        val tempCallerId = prefs.getString(TEMP_CALLER_ID_KEY, "").orEmpty()
        // An empty override falls through, so saving an empty temp key clears it.
        return if (tempCallerId.isNotEmpty()) tempCallerId
        else prefs.getString(CALLER_ID_KEY, "").orEmpty()
    }

    /**
     * True when the user has chosen the "hidden caller-id" option.
     */
    public fun isHidden(): Boolean =
        getPreferredCallerIdString() == HIDDEN_KEY

    public fun getSavedCallerIdKey(): String         = prefs.getString(CALLER_ID_KEY, "").orEmpty()
    public fun saveCallerIdKey(callerId: String)     = prefs.edit().putString(CALLER_ID_KEY, callerId).apply()

    public fun getSavedTempCallerIdKey(): String     = prefs.getString(TEMP_CALLER_ID_KEY, "").orEmpty()
    /**
     * apply() updates memory at once and writes to disk later.
     */
    public fun saveTempCallerIdKey(tempCallerId: String) = prefs.edit().putString(TEMP_CALLER_ID_KEY, tempCallerId).apply()

    /**
     * Afterwards the preferred caller-id is empty and isHidden() returns false.
     */
    public fun resetSavedCallerIdKeys() {
        saveCallerIdKey("")
        saveTempCallerIdKey("")
    }
}
