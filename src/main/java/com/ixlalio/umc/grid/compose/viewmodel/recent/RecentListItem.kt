package com.ixlalio.umc.grid.compose.viewmodel.recent

/** One row in the recent list: a call-log entry or a date header. */
sealed interface RecentListItem {
    val stableKey: String

    data class DateSeparator(
        val date: String,
    ) : RecentListItem {
        /**
         * The "date:" prefix keeps separator keys apart from call-log keys.
         */
        override val stableKey: String = "date:$date"
    }

    /**
     * With a blank id and session id and no start time, the key is "call:" alone.
     */
    data class CallLogItem(
        val model: ColigoUICallLog,
    ) : RecentListItem {
        // Falls back from id to session id to start time when the former is blank
        override val stableKey: String =
            "call:" +
                (
                    model.id.takeIf { it.isNotBlank() }
                        ?: model.sessionId.takeIf { it.isNotBlank() }
                        ?: model.startTimeMillis?.toString()
                        ?: ""
                )
    }
}
