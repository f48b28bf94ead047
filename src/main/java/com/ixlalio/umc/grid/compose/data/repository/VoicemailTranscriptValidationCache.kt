/*
 * Suspend storage contract for transcript validation entries, read as a map by voicemail id, per
 * account key.
 */
package com.ixlalio.umc.grid.compose.data.repository

interface VoicemailTranscriptValidationCache {
    suspend fun read(accountKey: String): Map<Int, TranscriptValidationEntry>

    suspend fun replace(
        accountKey: String,
        entries: Collection<TranscriptValidationEntry>,
    )

    suspend fun remove(
        accountKey: String,
        voicemailId: Int,
    )
}
