/*
 * Maps connection modes to integer codes, and fromInt turns a stored code back into a mode.
 */
package com.galvevik.vera.swyx.entity

import kotlin.jvm.JvmStatic

enum class SwyxConnectionMode (val mode: Int) {
    UNKNOWN(0),
    STANDARD(1),
    AUTOMATICALLY(2),
    SWYXWARE100(3);

    companion object {
        @JvmStatic
        fun fromInt(mode: Int): SwyxConnectionMode {
            // An unmatched code such as 7 falls back to AUTOMATICALLY, not UNKNOWN; code 0 still
            // yields UNKNOWN.
            return values().find { it.mode == mode } ?: AUTOMATICALLY
        }
    }
}
