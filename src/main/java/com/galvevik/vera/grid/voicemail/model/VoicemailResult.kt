package com.galvevik.vera.grid.voicemail.model

/**
 * The answer of a voicemail request: its value, and the errors it met. isEmpty is true when there
 * are no errors.
 */
class VoicemailResult<T>(private val value: T?, val errorsWrapper: List<String> = emptyList()) {
    val isEmpty: Boolean
        get() = errorsWrapper.isEmpty()

    fun getOrNull(): T? = value
}
