/*
 * Groups a failed outgoing call's message resource with its single-call and dual-call tone
 * resources.
 */
package com.ixlalio.umc.grid.compose.data

data class OutgoingCallFailureUiConfig(
    val messageResource: Int,
    val singleCallToneResource: Int,
    val dualCallToneResource: Int
)
