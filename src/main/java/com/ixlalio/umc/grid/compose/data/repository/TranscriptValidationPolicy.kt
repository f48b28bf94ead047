/*
 * Decides whether a voicemail's transcript check must be repeated and drops cache entries for
 * voicemails no longer active. A cached positive result is final, while a negative result expires
 * after five minutes for voicemails under an hour old or after a day for older ones.
 */
package com.ixlalio.umc.grid.compose.data.repository

import kotlin.ranges.coerceAtLeast

object TranscriptValidationPolicy {
    const val RECENT_VOICEMAIL_AGE_MILLIS = 60L * 60L * 1000L
    const val RECENT_NEGATIVE_TTL_MILLIS = 5L * 60L * 1000L
    const val OLD_NEGATIVE_TTL_MILLIS = 24L * 60L * 60L * 1000L

    fun needsValidation(
        voicemailDateSeconds: Int?,
        backendHasTranscript: Boolean,
        cached: TranscriptValidationEntry?,
        nowMillis: Long,
    ): Boolean {
        if (cached == null) return true
        if (cached.hasTranscript) return false
        // If the backend now reports a transcript it lacked at the last check, recheck at once,
        // whatever the TTL.
        if (backendHasTranscript && !cached.backendHadTranscriptAtCheck) return true

        // A null, zero or negative date gives a null timestamp, so the age is unknown.
        val voicemailTimestampMillis = voicemailDateSeconds
            ?.takeIf { it > 0 }
            ?.toLong()
            ?.times(1_000L)

        val voicemailAgeMillis = voicemailTimestampMillis?.let { timestampMillis ->
            (nowMillis - timestampMillis).coerceAtLeast(0L)
        }
        // An unknown voicemail age is treated like a recent one.
        val isOldVoicemail = voicemailAgeMillis?.let { ageMillis ->
            ageMillis >= RECENT_VOICEMAIL_AGE_MILLIS
        } == true
        val ttlMillis =
            if (isOldVoicemail) OLD_NEGATIVE_TTL_MILLIS else RECENT_NEGATIVE_TTL_MILLIS
        val ageMillis = nowMillis - cached.checkedAtMillis
        // A check time in the future, such as after a clock change, also counts as stale.
        return ageMillis < 0L || ageMillis >= ttlMillis
    }

    fun retainActiveEntries(
        cachedEntries: Map<Int, TranscriptValidationEntry>,
        activeVoicemailIds: Set<Int>,
    ): Map<Int, TranscriptValidationEntry> =
        cachedEntries.filterTo(LinkedHashMap()) { (voicemailId, _) ->
            voicemailId in activeVoicemailIds
        }
}
