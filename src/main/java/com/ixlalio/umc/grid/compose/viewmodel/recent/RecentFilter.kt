/*
 * Five filter kinds; their ordinals follow this declaration order.
 */
package com.ixlalio.umc.grid.compose.viewmodel.recent

enum class RecentFilter {
    MISSED,
    INCOMING,
    OUTGOING,
    VOICEMAILS,
    ANALYSES,
}
