/*
 * Chains a snapshot flow of the list's scrolling flag through the true-only filter into the
 * keyboard-hiding collector. The call suspends until its coroutine is cancelled.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.SoftwareKeyboardController

// Hides the keyboard whenever the list starts scrolling.
internal suspend fun SwyxEditProfileScrollHideEffect(
    lazyListState: LazyListState,
    keyboardController: SoftwareKeyboardController?
) {
    // snapshotFlow emits only when the flag changes, so the sequence false, true, false, true
    // hides the keyboard twice, once at each scroll start.
    SwyxEditProfileFilteredFlow(snapshotFlow {
        lazyListState.isScrollInProgress
    })
        .collect(SwyxEditProfileKeyboardHideCollector(keyboardController = keyboardController))
}
