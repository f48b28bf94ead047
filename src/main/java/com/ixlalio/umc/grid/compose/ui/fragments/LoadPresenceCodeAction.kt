/*
 * Asks the view model for the user's email, then reads the stored presence code synchronously,
 * with an empty default.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.content.SharedPreferences
import com.galvevik.vera.utils.common.preferences.DataStoreManager

internal class LoadPresenceCodeAction(
    private val fragment: ColigoProfileFragment,
    private val preferences: SharedPreferences?
) {
    suspend operator fun invoke(): String? {
        // The preferences must be non-null here, or NullPointerException is thrown before the code
        // is read.
        fragment.viewModel.getUserEmail(preferences!!)
        return DataStoreManager.getStringSync(
            "my_presence_code_key",
            ""
        )
    }
}
