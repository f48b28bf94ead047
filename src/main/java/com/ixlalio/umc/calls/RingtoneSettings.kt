/*
 * Stores the call ringtone choice as two string preferences, a URI and a mode name, and reads it
 * back as a RingtoneSelection. Picker results and default restores go through saveSelection, which
 * writes both keys together. selectionFlow combines the two stored strings and passes them to
 * resolveSelection. requiresReviewFlow exposes only the requiresReview flag of that result.
 */
package com.ixlalio.umc.calls

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

object RingtoneSettings {

    private const val RINGTONE_SELECTION_MODE_KEY = "ringtone_selection_mode_key"

    /**
     * distinctUntilChanged means a write that changes a key but resolves to an equal selection
     * emits nothing.
     */
    val selectionFlow: Flow<RingtoneSelection> = combine(
        DataStoreManager.getStringFlow(SoftphoneWrapper.RINGTONE_URI_KEY, ""),
        DataStoreManager.getStringFlow(RINGTONE_SELECTION_MODE_KEY, ""),
    ) { ringtoneUri, selectionMode ->
        resolveSelection(
            storedMode = selectionMode,
            ringtoneUri = ringtoneUri,
        )
    }.distinctUntilChanged()

    val requiresReviewFlow: Flow<Boolean> = selectionFlow
        .map { it.requiresReview }
        .distinctUntilChanged()

    fun selectFromPicker(uri: Uri?) {
        // A null URI is saved as UNSUPPORTED_SILENT, and the URI key is cleared to empty.
        if (uri == null) {
            saveSelection(mode = RingtoneSelectionMode.UNSUPPORTED_SILENT)
            return
        }

        // The picker's default-ringtone URI is saved as SYSTEM_DEFAULT rather than CUSTOM, so no
        // URI is kept for it.
        if (RingtoneManager.isDefault(uri)) {
            restoreSystemDefault()
            return
        }

        saveSelection(
            mode = RingtoneSelectionMode.CUSTOM,
            customUri = uri.toString(),
        )
    }

    fun getPickedUri(data: Intent?): Uri? {
        // API 33 and later use the typed getParcelableExtra, and older releases use the deprecated
        // untyped form; a null intent gives null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        }
    }

    fun restoreSystemDefault() {
        saveSelection(mode = RingtoneSelectionMode.SYSTEM_DEFAULT)
    }

    /**
     * Both keys go in one putStrings call so mode and URI change together; the empty default
     * clears any earlier custom URI.
     */
    private fun saveSelection(
        mode: RingtoneSelectionMode,
        customUri: String = "",
    ) {
        DataStoreManager.putStrings(
            mapOf(
                SoftphoneWrapper.RINGTONE_URI_KEY to customUri,
                RINGTONE_SELECTION_MODE_KEY to mode.name,
            ),
        )
    }

    private fun resolveSelection(
        storedMode: String,
        ringtoneUri: String,
    ): RingtoneSelection {
        if (storedMode == RingtoneSelectionMode.UNSUPPORTED_SILENT.name) {
            return RingtoneSelection(RingtoneSelectionMode.UNSUPPORTED_SILENT)
        }

        if (ringtoneUri.isNotEmpty()) {
            return RingtoneSelection(
                RingtoneSelectionMode.CUSTOM,
                ringtoneUri,
            )
        }

        return RingtoneSelection.SystemDefault
    }

}
