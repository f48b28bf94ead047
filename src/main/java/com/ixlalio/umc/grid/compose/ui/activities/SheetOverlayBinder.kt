/*
 * Keeps the overlay view's visibility in step with the view model. It ORs showSheet with showTour
 * and applies each result.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.compose.ui.platform.ComposeView
import kotlinx.coroutines.flow.combine

internal class SheetOverlayBinder(private val activity: ColigoMainActivity, private val sheetOverlay: ComposeView) {
    /**
     * collect suspends while the combined flow is active, so bind does not return until then.
     */
    suspend fun bind() {
        activity.sheetOverlayViewModel.showSheet
                .combine(activity.sheetOverlayViewModel.showTour, SheetOverlayCombiner())
                .collect(SheetOverlayVisibilityCollector(sheetOverlay))
    }
}
