/*
 * Maps a failure code to a message and two tone resources, returning null for codes it does not
 * handle.
 */
@file:JvmName("OutgoingCallFailureUiConfigKt")

package com.ixlalio.umc.grid.compose.data

import com.galvevik.vera.R

fun outgoingCallFailureUiConfig(sipCode: Int): OutgoingCallFailureUiConfig? {
    val messageRes = when (sipCode) {
        486 -> R.string.outgoing_call_failure_busy
        600 -> R.string.outgoing_call_failure_busy_everywhere
        603 -> R.string.outgoing_call_failure_declined
        480 -> R.string.user_is_not_available
        else -> return null
    }
    // Codes 486, 600 and 603 pick the busy pair and 480 picks the reorder pair; the first of each
    // pair becomes the single-call tone and the second the dual-call tone.
    val toneRes = when (sipCode) {
        486, 600, 603 -> R.raw.busy_tone_itu_425_hz_5_cycles to R.raw.busy_tone_itu_425_hz_3_cycles
        else -> R.raw.reorder_tone_de_425_hz_5cycles to R.raw.reorder_tone_de_425_hz_3cycles
    }
    return OutgoingCallFailureUiConfig(
        messageResource = messageRes,
        singleCallToneResource = toneRes.first,
        dualCallToneResource = toneRes.second
    )
}
