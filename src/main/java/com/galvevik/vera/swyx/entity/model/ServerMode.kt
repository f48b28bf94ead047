/*
 * Maps three server-selection modes to lowercase strings.
 */
package com.galvevik.vera.swyx.entity.model

enum class ServerMode(val value: String) {
    AUTOMATIC("automatic"),
    INTERNAL_SERVER_ONLY("internal_server_only"),
    EXTERNAL_SERVER_ONLY("external_server_only");

    companion object {
        /**
         * Exact, case-sensitive match; null or unknown input yields null.
         */
        fun fromValue(value: String?): ServerMode? = entries.find { it.value == value }
    }
}
