/*
 * Loads local contacts through the activity if the provider is already initialized. Otherwise it
 * asks the activity to initialize the provider instead.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider

internal class LocalContactsLoader(private val provider: LocalContactsProvider, private val activity: ColigoMainActivity) {
    suspend fun run() {
        if (provider.isInitialized) {
            activity.loadLocalContacts()
        } else {
            activity.initLocalContactsProvider()
        }
    }
}
