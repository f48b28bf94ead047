package com.galvevik.vera.utils.common.preferences

import androidx.datastore.preferences.core.edit

/**
 * Writes a boolean into the preferences store.
 */
suspend fun DataStoreManager.putBoolean(key: String, value: Boolean) {
    // The whole edit commits as one transaction; if it throws, nothing is written.
    dataStore.edit(putBooleanEdit(key, value))
}
