package com.galvevik.vera.grid.queue

/**
 * One queue of queue_queues, keyed by its uuid. strategy and callsCounter are null when the server
 * leaves them out.
 */
data class QueueDetails(
    var uuid: String,
    var status: String,
    var queueId: String,
    var name: String,
    var strategy: Strategy?,
    var callsCounter: CallsCounter?,
    var extension: String,
    var agents: MutableList<String>,
    var openQueue: Int,
    var actualTime: Long,
    var allAssigned: MutableList<String>,
)
