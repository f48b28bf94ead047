/*
 * Holds UI state for a sheet overlay as read-only StateFlows: whether the sheet and the tour are
 * shown, the tour step to start at, and an extension string. Each setter writes the matching
 * private mutable flow.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ColigoSheetOverlayViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val _showSheet = MutableStateFlow(false)
    val showSheet: StateFlow<Boolean> = _showSheet.asStateFlow()

    private val _showTour = MutableStateFlow(false)
    val showTour: StateFlow<Boolean> = _showTour.asStateFlow()

    private val _initialTourStep = MutableStateFlow(1)
    val initialTourStep: StateFlow<Int> = _initialTourStep.asStateFlow()

    private val _shomiExtension = MutableStateFlow("")
    val shomiExtension: StateFlow<String> = _shomiExtension.asStateFlow()

    fun setShowSheet(show: Boolean) {
        _showSheet.value = show
    }

    fun setShowTour(show: Boolean, initialStep: Int = 1) {
        // The step is set before the visibility flag, so anything that reads initialTourStep when
        // showTour turns true already sees the new step.
        _initialTourStep.value = initialStep
        _showTour.value = show
    }

    fun onShomiExtension(extension: String) {
        _shomiExtension.value = extension
    }
}
