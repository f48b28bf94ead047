/*
 * Maps sync states to integer codes and is Serializable, so a value can travel in serialized form;
 * fromInt decodes a stored code back into a state.
 */
package com.galvevik.vera.swyx.entity

import java.io.Serializable
import kotlin.jvm.JvmStatic

enum class SyncInfo (val syncInfo: Int) : Serializable {
    UNKNOWN(0),
    SETBYSERVER(1),
    SETBYCLIENT(2),
    SENDTOSERVER(3),
    CONFIMEDBYSERVER(4),
    LOCAL_ONLY(5);

    companion object {
        @JvmStatic
        fun fromInt(mode: Int): SyncInfo {
            // Any code outside 0 to 5 returns UNKNOWN, the same as code 0.
            return values().find { it.syncInfo == mode } ?: UNKNOWN
        }
    }
}
