/*
 * Maps connector types to integer codes, and fromInt decodes a code back into a type.
 */
package com.galvevik.vera.swyx.entity

import kotlin.jvm.JvmStatic

enum class SwyxConnectorType(val type: Int) {
    UNKNOWN(0),
    AUTOMATIC(1),
    CLOUD(2),
    LOCAL(3);

    companion object {
        @JvmStatic
        fun fromInt(type: Int): SwyxConnectorType {
            // An unmatched code such as 9 yields AUTOMATIC, while code 0 still maps to UNKNOWN.
            return entries.firstOrNull { it.type == type } ?: AUTOMATIC
        }
    }
}
