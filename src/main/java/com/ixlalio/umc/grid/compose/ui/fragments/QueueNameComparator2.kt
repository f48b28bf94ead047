/*
 * Orders queue UI states by their name through compareValues.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.ixlalio.umc.grid.compose.viewmodel.QueueUiState
import kotlin.comparisons.compareValues

private class QueueNameComparator2<T> : Comparator<T> {

    /**
     * Both arguments are cast, so a non-QueueUiState throws ClassCastException.
     */
    override fun compare(a: T, b: T) = compareValues((a as QueueUiState).name, (b as QueueUiState).name)
}
