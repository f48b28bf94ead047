/*
 * Loads the saved presence code on the IO dispatcher, then applies it to the view model back on
 * the caller's dispatcher.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.content.SharedPreferences
import com.ixlalio.umc.grid.compose.viewmodel.applyPresenceFromSavedState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OnViewCreatedPresenceAction(
    private val fragment: ColigoProfileFragment,
    private val preferences: SharedPreferences?
) {
    suspend operator fun invoke() {
        // The preference read is synchronous, so running it on IO keeps it from blocking the
        // calling thread.
        val presenceCode = withContext(Dispatchers.IO) {
            LoadPresenceCodeAction(fragment, preferences).invoke()
        }
        // A null code is passed on as an empty string, and requireContext throws if the fragment
        // is detached.
        fragment.viewModel.applyPresenceFromSavedState(presenceCode ?: "", fragment.requireContext())
    }
}
