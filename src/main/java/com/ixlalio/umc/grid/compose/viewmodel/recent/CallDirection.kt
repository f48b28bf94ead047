/*
 * Lists five call categories, with VOICEMAIL alongside incoming, outgoing, missed and unknown.
 */
package com.ixlalio.umc.grid.compose.viewmodel.recent

enum class CallDirection {
    INCOMING,
    OUTGOING,
    MISSED,
    UNKNOWN,
    VOICEMAIL
}
