package com.galvevik.vera.grid.queue

/**
 * How a queue hands calls to its agents, with the server's description of it.
 */
data class Strategy(
    val name: String,
    val description: String,
)
