/*
 * Maps a CallStatistics quality code to the CallQualityUI level shown to the user, logging each
 * conversion under the class tag.
 */
@file:JvmName("CallStatisticsKt")

package com.ixlalio.umc.calls

import android.util.Log
import com.ixlalio.umc.utils.CallQualityUI

fun CallStatistics.toCallQualityEnum(isNetworkConnected: Boolean) : CallQualityUI {
    Log.d(tag, "quality $quality isnNetworkConnected $isNetworkConnected")
    return when (quality) {
        CallStatistics.CALL_QUALITY_BAD -> {
            CallQualityUI.POOR
        }

        CallStatistics.CALL_QUALITY_MEDIUM -> {
            CallQualityUI.MODERATE
        }

        CallStatistics.CALL_QUALITY_GOOD -> {
            CallQualityUI.GOOD
        }

        CallStatistics.CALL_QUALITY_RECONNECTING -> {
            CallQualityUI.RECONNECTING
        }

        // No-audio shows as NO_CONNECTION only while the network is down; otherwise it reads as
        // GOOD, as do UNKNOWN and any unlisted code.
        CallStatistics.CALL_QUALITY_NO_AUDIO -> {
            if(!isNetworkConnected) CallQualityUI.NO_CONNECTION else CallQualityUI.GOOD
        }

        else -> {
            CallQualityUI.GOOD
        }
    }
}
