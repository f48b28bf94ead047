/*
 * Builds a semantics block that registers the measurer as the design-info provider of the node
 * applying it.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer2
import androidx.constraintlayout.compose.setDesignInfoProvider

fun CheckboxItemDesignInfo(measurer: Measurer2): (SemanticsPropertyReceiver) -> Unit = { receiver ->
    receiver.setDesignInfoProvider(measurer)
}
