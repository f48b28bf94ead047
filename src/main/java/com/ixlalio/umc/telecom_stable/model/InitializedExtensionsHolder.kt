@file:OptIn(ExperimentalAppActions::class)

package com.ixlalio.umc.telecom_stable.model

import androidx.core.telecom.util.ExperimentalAppActions
import androidx.core.telecom.extensions.CallIconExtension
import androidx.core.telecom.extensions.LocalCallSilenceExtension
import androidx.core.telecom.extensions.ParticipantExtension
import androidx.core.telecom.extensions.RaiseHandState

import com.ixlalio.umc.telecom_stable.ParticipantsExtensionManager

/**
 * The Telecom extensions set up for one call; an extension that is switched off stays null.
 */
data class InitializedExtensionsHolder(
    val participants: ParticipantExtension? = null,
    val raiseHand: RaiseHandState? = null,
    val localCallSilence: LocalCallSilenceExtension? = null,
    val callIcon: CallIconExtension? = null,
    val participantsManager: ParticipantsExtensionManager? = null,
)
