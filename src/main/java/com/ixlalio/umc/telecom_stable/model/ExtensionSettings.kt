/*
 * Immutable holder of three Boolean flags, compared and copied by value as a data class.
 */
package com.ixlalio.umc.telecom_stable.model

data class ExtensionSettings(
    val participantEnabled: Boolean,
    val localCallSilenceEnabled: Boolean,
    val callIconEnabled: Boolean
)
