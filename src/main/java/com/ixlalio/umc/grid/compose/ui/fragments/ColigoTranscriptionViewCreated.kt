/*
 * Splits call-log handling on isVoicemail: voicemails are downloaded and then transcribed after a
 * pause, while other calls download any recording and join a channel after a pause.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.ixlalio.umc.grid.compose.viewmodel.recent.ColigoUICallLog
import kotlinx.coroutines.delay

internal suspend fun ColigoTranscriptionFragment.runVoicemailTranscription(
    callUi: ColigoUICallLog,
    isVoicemail: Boolean,
) {
    // Without a voicemail id nothing runs, even when isVoicemail is true.
    val voicemailId = callUi.voicemailId ?: return

    if (isVoicemail) {
        downloadVoicemail(voicemailId)
        delay(2_000)

        // toInt throws NumberFormatException unless the id is a decimal integer.
        getVoicemailTranscription(voicemailId.toInt())
    }
}

internal suspend fun ColigoTranscriptionFragment.joinAfterDelay(isVoicemail: Boolean, callUi: ColigoUICallLog) {
    if (isVoicemail.not()) {
        delay(2_000)
        callUi.let {
            // Missing roster data is passed on as an empty company.
            joinDialoxChannel(
                it.sessionId,
                it.direction,
                it.callBackNumber,
                it.rosterData?.company ?: ""
            )
        }
    }
}

internal fun ColigoTranscriptionFragment.downloadCallRecordingIfPresent(
    isVoicemail: Boolean,
    callUi: ColigoUICallLog,
) {
    if (!isVoicemail && !callUi.callRecordingId.isNullOrEmpty()) {
        downloadCallRecording(callUi.callRecordingId)
    }
}
