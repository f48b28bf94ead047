/*
 * Helpers for the recent-calls screen: they build the account key used for transcript caching,
 * find a call log in the current state by call or voicemail id, choose between a current and an
 * updated call log, seed a RecentUiState from the controls bundle, merge two legs of a forwarded
 * call, and map roster extensions to UI data.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.auth.AuthModelProvider
import com.galvevik.vera.grid.roster.RosterNonUserExtension
import com.ixlalio.umc.grid.compose.viewmodel.recent.CallLogData
import com.ixlalio.umc.grid.compose.viewmodel.recent.ColigoUICallLog
import com.ixlalio.umc.grid.compose.viewmodel.recent.ControlsBundle
import com.ixlalio.umc.grid.compose.viewmodel.recent.NonUserExtensionData
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentUiState

/**
 * Any exception, including one from fetchActiveModel, gives null. The key is
 * "environment:account", so environment "prod" with userId "u1" gives "prod:u1", and a null
 * environment gives ":u1".
 */
private suspend fun transcriptCacheAccountKey(): String? = runCatching {
    val activeModel = AuthModelProvider.INSTANCE.activeModel
        ?: AuthModelProvider.INSTANCE.fetchActiveModel()
    // The username is used only when userId is null or blank. If both are unusable, the key is
    // null.
    val account = activeModel.userId?.takeIf { it.isNotBlank() }
        ?: activeModel.username?.takeIf { it.isNotBlank() }
        ?: return@runCatching null
    "${activeModel.environment.orEmpty()}:$account"
}.getOrNull()

internal fun findTranscriptCallLog(state: RecentUiState, callId: String?): ColigoUICallLog? {
    if (callId == null) return null
    // Only call-log rows are searched, and the first match in list order wins. The id may match
    // either the call's own id or its voicemail id.
    return state.items.asSequence()
        .filterIsInstance<RecentListItem.CallLogItem>()
        .map { it.model }
        .firstOrNull { it.id == callId || it.voicemailId == callId }
}

/**
 * A non-null update replaces the whole receiver, and a null update keeps it.
 */
internal fun ColigoUICallLog?.withTranscriptUpdate(update: ColigoUICallLog?): ColigoUICallLog? =
    update ?: this

internal fun ControlsBundle.toInitialState(rawSnapshot: List<RecentListItem>): RecentUiState = RecentUiState(
    query,
    filters,
    expandedKey,
    callMenuKey,
    rawSnapshot
)

/** Merges the outgoing and incoming legs of a forwarded call into a single entry. */
fun mergeForwardedCallLegs(first: CallLogData, second: CallLogData): CallLogData {
    val outLeg: CallLogData
    val inLeg: CallLogData
    // Any other pair of directions, such as two "incoming" legs, returns first unchanged.
    when {
        first.direction == "outgoing" && second.direction == "incoming" -> {
            outLeg = first
            inLeg = second
        }
        first.direction == "incoming" && second.direction == "outgoing" -> {
            outLeg = second
            inLeg = first
        }
        else -> return first
    }
    // The outgoing leg's remaining fields are kept. The parties and type come from the incoming
    // leg, and the original outgoing callee survives as calleeName.
    return outLeg.copy(
        direction = inLeg.direction,
        caller = inLeg.caller,
        callee = inLeg.callee,
        missed = inLeg.missed ?: outLeg.missed,
        cType = inLeg.cType,
        calleeName = outLeg.callee,
    )
}

internal fun RosterNonUserExtension.toNonUserExtensionData(): NonUserExtensionData = NonUserExtensionData(
    id = uuid,
    extension = extension,
    displayName = name,
    isShomi = isShomiExtension
)
