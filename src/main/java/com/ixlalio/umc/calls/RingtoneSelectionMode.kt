/*
 * Ringtone choices a RingtoneSelection can hold, including an unsupported silent one.
 */
package com.ixlalio.umc.calls

enum class RingtoneSelectionMode {
    SYSTEM_DEFAULT,
    CUSTOM,
    UNSUPPORTED_SILENT
}
