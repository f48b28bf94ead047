/*
 * Sealed outcome type: Success keeps optional detail text, Error a required message.
 */
package com.galvevik.vera.swyx.entity.model

sealed interface PasswordResetResult {
    data class Success(val detail: String?) : PasswordResetResult
    data class Error(val message: String) : PasswordResetResult
}
