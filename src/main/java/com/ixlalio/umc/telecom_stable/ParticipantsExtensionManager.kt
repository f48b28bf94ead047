package com.ixlalio.umc.telecom_stable

import androidx.core.telecom.extensions.Participant

import com.ixlalio.umc.telecom_stable.model.TParticipantState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Keeps the participant list of one call for the Telecom participant extension: this user and
 * the remote party first, then the participants added to the call.
 */
class ParticipantsExtensionManager(selfName: String, remoteName: String) {
    companion object {
        const val SELF_ID = "self"
        const val REMOTE_ID = "remote"
    }

    private var mNextId = 1

    private val _participants = MutableStateFlow(
        listOf(
            TParticipantState(SELF_ID, selfName),
            TParticipantState(REMOTE_ID, remoteName, isActive = true),
        )
    )
    val participants: StateFlow<List<TParticipantState>> = _participants.asStateFlow()

    fun addParticipant() {
        val id = mNextId++
        _participants.update { it + TParticipantState("participant-$id", "Participant $id") }
    }

    /** Removes the participant added last; this user and the remote party stay. */
    fun removeParticipant() {
        _participants.update { list ->
            val last = list.lastOrNull { it.id != SELF_ID && it.id != REMOTE_ID }
            if (last == null) list else list - last
        }
    }

    /** A remote surface asked to remove a participant; this user can't be removed. */
    fun handleRemoteKickRequest(participant: Participant) {
        if (participant.id == SELF_ID) return
        _participants.update { list -> list.filterNot { it.id == participant.id } }
    }

    /** This user raised or lowered the hand. */
    fun onRaisedHandStateChanged(isRaised: Boolean) {
        _participants.update { list ->
            list.map { if (it.id == SELF_ID) it.copy(isHandRaised = isRaised) else it }
        }
    }
}
