/*
 * Reports a softphone hardware toggle, such as microphone mute, loudspeaker or video mute, as a
 * type code with an on/off flag.
 */
package com.ixlalio.umc.calls.models

data class SoftphoneHardwareEvent(
    val type: Int,
    val isOn: Boolean
){
    /**
     * A type code missing from nameMap prints as "null", because the map lookup returns null.
     */
    override fun toString(): String {
        return super.toString() + "Type: " + nameMap[type] + "  ? " + isOn
    }
    companion object {
        const val TYPE_MICROPHONE_MUTED = 2
        const val TYPE_LOUD_SPEAKER_ENABLED = 3
        const val TYPE_VIDEO_MUTED = 4
        private val nameMap: Map<Int, String> = mapOf(
            TYPE_MICROPHONE_MUTED to "TYPE_MICROPHONE_MUTED",
            TYPE_LOUD_SPEAKER_ENABLED to "TYPE_LOUD_SPEAKER_ENABLED",
            TYPE_VIDEO_MUTED to "TYPE_VIDEO_MUTED"
            )
    }
}
