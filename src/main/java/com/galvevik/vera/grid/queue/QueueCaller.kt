/*
 * Describes one queued caller, and since all ten properties are non-null vars, an instance can be
 * updated in place.
 */
package com.galvevik.vera.grid.queue

data class QueueCaller(
    var uuid: String,
    var callTime: Long,
    var position: Int,
    var displayName: String,
    var accountId: String,
    var queueId: String,
    var channelUuid: String,
    var callerId: String,
    var callerState: String,
    var actualTime: Long,
)
