/*
 * Sorts queue UI states by name, using compareValues.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.ixlalio.umc.grid.compose.viewmodel.QueueUiState
import kotlin.comparisons.compareValues

private class QueueNameComparator<T> : Comparator<T> {

    /**
     * Any element that is not a QueueUiState throws ClassCastException.
     */
    override fun compare(a: T, b: T) = compareValues((a as QueueUiState).name, (b as QueueUiState).name)
}
