/*
 * Collapses call-log rows that share a non-empty session id into one row, keeping every other item
 * in its original order. mergeCallLogsBySessionId scans the list once and sends each later match
 * to a merge helper chosen by that row's call type. The helpers change rows in place through their
 * override methods and setters, so the input rows are altered. The row a helper returns replaces
 * the earlier row's slot.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.helper.DataResolver

const val UNNAMED = "Unnamed"
const val ANONYMOUS = "anonymous"
const val ANONYMOUS_CAPITAL = "Anonymous"
// Recent item view types
const val RECENT_ITEM_DATE = 0
const val RECENT_ITEM_CALL = 1

const val RECENT_ITEM_VOICEMAIL = 2
fun mergeCallLogsBySessionId(items: List<RecentItemUiColigo>): List<RecentItemUiColigo> {
    if (items.size < 2) return items

    val result = ArrayList<RecentItemUiColigo>(items.size)

    outer@ for (item in items) {
        if (item is CallLogUiColigo) {
            val sid = item.sessionId
            if (sid.isNotEmpty()) {
                // The search covers only rows already kept, so the first row for a session stays
                // the anchor; it is a linear scan per item.
                val targetIndex = result.indexOfFirst { it is CallLogUiColigo && it.sessionId == sid }
                if (targetIndex >= 0) {
                    val merged = result[targetIndex] as CallLogUiColigo
                    result[targetIndex] = when (item.callType) {
                        "queue" -> mergeQueueFollowUp(merged, item)
                        "group" -> mergeGroupFollowUp(merged, item)
                        else -> mergeForwardedFollowUp(merged, item)
                    }
                    continue@outer
                }
            }
        }
        result.add(item)
    }

    return result
}

private fun mergeQueueFollowUp(target: CallLogUiColigo, followUp: CallLogUiColigo): CallLogUiColigo {
    target.overrideCallType(followUp.callType)
    return target
}

private fun mergeGroupFollowUp(target: CallLogUiColigo, followUp: CallLogUiColigo): CallLogUiColigo {
    // An answerer already on the earlier row is kept; the follow-up's answering number only fills
    // a gap.
    if (target.answeredBy == null) {
        target.overrideAnsweredBy(followUp.entity.answeredUserNumber)
    }
    target.overrideCallType(followUp.callType)
    return target
}

private fun mergeForwardedFollowUp(target: CallLogUiColigo, followUp: CallLogUiColigo): CallLogUiColigo {
    return mergeForwardedCallLegs(target, followUp)
}
fun mergeForwardedCallLegs(
    first: CallLogUiColigo,
    second: CallLogUiColigo
): CallLogUiColigo {
    val main: CallLogUiColigo
    val transfer: CallLogUiColigo

    // Legs pair only across directions; for example, two incoming legs fall through and return
    // first, so the follow-up row is dropped.
    when {
        first.entity.direction == "outgoing" && second.entity.direction == "incoming" -> {
            main = first
            transfer = second
        }
        first.entity.direction == "incoming" && second.entity.direction == "outgoing" -> {
            main = second
            transfer = first
        }
        else -> return first
    }

    main.overrideCallDirection(transfer.entity.direction)

    // Null values from the transfer leg become empty strings.
    main.callee = transfer.entity.callee ?: ""
    main.caller = transfer.entity.caller ?: ""

    // This reads the entity's callee, not the callee just overridden above.
    main.forwardedTo = DataResolver.getContactNameByNumber(main.entity.callee)
    main.overrideCallType(transfer.entity.callType)

    return main
}
