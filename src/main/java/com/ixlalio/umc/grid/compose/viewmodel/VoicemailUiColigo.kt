/*
 * Wraps a voicemail and its optional roster user as a recent item with a start time and a
 * formatted duration.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.voicemail.model.VoicemailResponse
import com.ixlalio.umc.utils.common.time.TimeUtils

/**
 * The date is multiplied by 1000, so 5 becomes 5000; a null date gives -1.
 */
data class VoicemailUiColigo(@JvmField val voicemail: VoicemailResponse, val rosterUser: RosterUser?) :
    RecentItemUiColigo(RECENT_ITEM_VOICEMAIL, voicemail.date?.times(1000L) ?: -1L) {
        val duration = TimeUtils.getDuration(voicemail.duration ?: 0)
        /**
         * Only the display name and caller are lowercased, so the search matches only when text is
         * already lowercase.
         */
        override fun contains(text: String): Boolean {
            // Without a roster user, only the caller is matched.
            return (rosterUser?.run {
                getFieldValue(RosterUser.DISPLAY_NAME)?.lowercase()?.contains(text) ?: false
            } ?: false) || (voicemail.caller?.lowercase()?.contains(text) ?: false)
        }

}
