package com.ixlalio.umc.grid.compose.ui.activities

// The overlay is needed while either a sheet or the tour is shown.
internal class SheetOverlayCombiner : suspend (Boolean, Boolean) -> Boolean {
    /**
     * Plain OR, so the overlay hides only when both flags are false.
     */
    override suspend fun invoke(showSheet: Boolean, showTour: Boolean): Boolean = showSheet || showTour
}
