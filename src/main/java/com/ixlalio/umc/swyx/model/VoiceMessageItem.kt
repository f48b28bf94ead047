/*
 * Wraps a VoiceMessage as a voicemail recent entry, with Compose state for whether actions are
 * shown and whether it is seen.
 */
package com.ixlalio.umc.swyx.model

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.galvevik.vera.swyx.entity.model.VoiceMessage

class VoiceMessageItem(
     val item: VoiceMessage,
     startTime: Long,
     val transcription: String = ""
    ): SwyxRecentItem(
    ITEM_VOICEMAIL, startTime) {

    var showActions: MutableState<Boolean> = mutableStateOf(false)
    var isSeen: MutableState<Boolean> = mutableStateOf(false)

    /**
     * The _vm suffix keeps the id apart from a call entry with the same call id and start time.
     */
    override val id: String
        get() = "${item.callId}_${item.startTime}_vm"
}
