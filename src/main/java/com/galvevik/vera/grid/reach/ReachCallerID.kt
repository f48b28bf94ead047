package com.galvevik.vera.grid.reach

import android.content.Context
import com.galvevik.vera.grid.utils.PhonebookUtils

/**
 * A model representing a caller ID.
 *
 * @param category the category containing the callerID
 * @param callerID the id of the caller
 */
data class ReachCallerID(
        val category: String,
        val callerID: String
) {
    fun isMatchWithQuery(queryString: String, ctx: Context): Boolean {
        val e164Number = PhonebookUtils.getE164Number(callerID, ctx, true)
        return e164Number!!.contains(queryString, true)
    }

    fun isMatchWithCategory(category: String): Boolean {
        return category == this.category
    }
}
