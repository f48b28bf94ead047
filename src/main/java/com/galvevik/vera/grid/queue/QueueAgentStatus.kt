/*
 * Immutable record that ties an agent id and a queue id to a status string.
 */
package com.galvevik.vera.grid.queue

data class QueueAgentStatus(
    val status: String,
    val agentId: String,
    val queueId: String,
)
