/*
 * Shows the overlay when true is emitted. When false is emitted, it sets the overlay to GONE so
 * that it takes no layout space.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import android.view.View
import androidx.compose.ui.platform.ComposeView
import kotlinx.coroutines.flow.FlowCollector

internal class SheetOverlayVisibilityCollector(private val sheetOverlay: ComposeView) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        sheetOverlay.visibility = if (value) View.VISIBLE else View.GONE
    }
}
