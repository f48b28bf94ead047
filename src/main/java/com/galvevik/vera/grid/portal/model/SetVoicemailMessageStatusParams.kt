/*
 * Pairs a voicemail message id, held as a String, with an Int status.
 */
package com.galvevik.vera.grid.portal.model

data class SetVoicemailMessageStatusParams(
    val id: String,
    val status: Int,
)
