package com.ixlalio.umc.grid.compose.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class DataViewModel(application: Application) : AndroidViewModel(application) {

    // Outcome of a transcript validation.
    private interface TranscriptValidationResult {
        /**
         * Data objects are singletons, so results compare by identity and print their own names.
         */
        data object Available : TranscriptValidationResult
        data object Missing : TranscriptValidationResult
        data object Failure : TranscriptValidationResult
    }
}
