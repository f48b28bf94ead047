/*
 * Handles a swiped-away call log row. It stops playback and shows an undo snackbar, and deletes
 * the entry only if the snackbar closes without undo. Then it resets the row and refilters the
 * list.
 */
package com.ixlalio.umc.grid.compose.ui.screens.recents

import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarResult
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue

import com.ixlalio.umc.grid.compose.viewmodel.RecentViewModel
import com.ixlalio.umc.media_player.MediaPlayerViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CallLogDismissAction(
    private val mediaViewModel: MediaPlayerViewModel,
    private val coroutineScope: CoroutineScope,
    private val dismissState: SwipeToDismissBoxState,
    private val scaffoldState: ScaffoldState,
    private val snackText: String,
    private val undoValue: String,
    private val onDelete: () -> Unit,
    private val viewModel: RecentViewModel
) {

    suspend operator fun invoke() {

        mediaViewModel.stop()
        // launch returns at once, so the wait for the snackbar runs separately and the snapTo
        // below settles the row without waiting for the user's choice.
        coroutineScope.launch {
            val result =
                scaffoldState.snackbarHostState.showSnackbar(
                    message = snackText,
                    actionLabel = undoValue,
                )
            // The entry is only deleted when the snackbar goes away without the undo action
            when (result) {
                SnackbarResult.ActionPerformed -> {}
                SnackbarResult.Dismissed -> onDelete()
            }
            // Runs after both results, so the row is reset and filterRecents re-runs whether or
            // not the entry was deleted.
            dismissState.reset()
            viewModel.filterRecents()
        }
        dismissState.snapTo(SwipeToDismissBoxValue.Settled)
    }
}
