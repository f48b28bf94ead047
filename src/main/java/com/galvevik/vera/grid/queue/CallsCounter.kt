/*
 * Holds two immutable call tallies, one for connected calls and one for dropped calls.
 */
package com.galvevik.vera.grid.queue

data class CallsCounter(
    val connected: Int,
    val dropped: Int,
)
