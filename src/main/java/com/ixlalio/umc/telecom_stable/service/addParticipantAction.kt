/*
 * Exposes the manager's addParticipant as a bound no-argument callback.
 */
package com.ixlalio.umc.telecom_stable.service

import com.ixlalio.umc.telecom_stable.ParticipantsExtensionManager

internal fun ParticipantsExtensionManager.addParticipantAction(): () -> Unit = ::addParticipant
