/*
 * Pairs a call id with the CallStatistics reported for it.
 */
package com.ixlalio.umc.calls

class CallStatisticsEvent (
    val callId: String,
    val statistics: CallStatistics
) {
}
