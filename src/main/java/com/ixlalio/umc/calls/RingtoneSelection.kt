/*
 * Describes the chosen ringtone: a mode plus, for custom mode, the sound URI.
 */
package com.ixlalio.umc.calls

data class RingtoneSelection(
    val mode: RingtoneSelectionMode,
    val customUri: String? = null
) {
    /**
     * A CUSTOM mode with a null or empty URI does not count as custom.
     */
    val isCustom: Boolean
        get() = mode == RingtoneSelectionMode.CUSTOM && !customUri.isNullOrEmpty()

    val requiresReview: Boolean
        get() = mode == RingtoneSelectionMode.UNSUPPORTED_SILENT

    companion object {
        val SystemDefault = RingtoneSelection(RingtoneSelectionMode.SYSTEM_DEFAULT)
    }
}
