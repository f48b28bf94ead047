/*
 * Hides the software keyboard whenever the list starts scrolling, by chaining a snapshot flow
 * through FilterTrueFlow into KeyboardHider.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.SoftwareKeyboardController

suspend fun dismissKeyboardOnScroll(
    lazyListState: LazyListState,
    keyboardController: SoftwareKeyboardController?,
) {
    // The snapshot flow emits only when the value changes, so one scroll hides once.
    snapshotFlow { lazyListState.isScrollInProgress }
        .run { FilterTrueFlow(this) }
        .collect(KeyboardHider(keyboardController))
}
