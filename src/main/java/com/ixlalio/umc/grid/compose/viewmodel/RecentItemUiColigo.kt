package com.ixlalio.umc.grid.compose.viewmodel

/**
 * One row of the grid recents list (also used by Android Auto): type 0 is a date separator, 1 a call
 * log and 2 a voicemail; startTimeMillis orders the rows, newest first.
 */
abstract class RecentItemUiColigo(val type: Int, val startTimeMillis: Long = 0L) {
    /** Whether the row matches a lowercased search text. */
    abstract fun contains(text: String): Boolean
}
