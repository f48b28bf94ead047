/*
 * Maps dial modes to integer codes, and fromInt decodes a stored code back into a mode.
 */
package com.galvevik.vera.swyx.entity

import kotlin.jvm.JvmStatic

enum class SwyxDialMode(val mode: Int) {
    UNKNOWN(0),
    PRIVATE(1),
    BUSINESS(2),
    REQUEST(3);

    companion object {
        @JvmStatic
        fun fromInt(mode: Int): SwyxDialMode {
            // An unmatched code, for example 5, falls back to UNKNOWN, the same result as code 0.
            return values().find { it.mode == mode } ?: UNKNOWN
        }
    }
}
