/*
 * Wraps a RecentCall as a call-type recent entry with optional country, forwarding and answering
 * details.
 */
package com.ixlalio.umc.swyx.model

import com.galvevik.vera.swyx.entity.model.RecentCall

class CallHistoryItem(
    val item: RecentCall,
    startTime: Long,
    val country: String? = null,
    val forwardedFrom: String? = null,
    val answeredBy: String? = null
): SwyxRecentItem(ITEM_CALL, startTime) {
    /**
     * Built from the call's own id and start time, e.g. id 7 at 1000 gives "7_1000".
     */
    override val id: String
        get() = "${item.mCallId}_${item.mStartTime}"
}
