/*
 * Shared notification IDs, plus the Intent extra and WorkManager Data keys from which the
 * ongoing-call service and worker read call details.
 */
package com.ixlalio.umc.notification

object NotificationConstants {

    // notification IDs
    const val ID_LOCAL_NOTIFICATION = 888
    const val ID_INCOMING_NOTIFICATION = 877

    const val ID_ONGOING_CALL_NOTIFICATION = 881

    const val ID_SOFTPHONE_REGISTRATION_NOTIFICATION = 1001

    const val ID_SOFTPHONE_REGISTRATION_NOTIFICATION_WORKER = 1002

    const val ID_SERVER_UNREACHABLE_NOTIFICATION = 899

    // on ongoing call
    const val KEY_TITLE =  "title"
    const val KEY_CONTENT =  "content"
    const val KEY_NOTIFICATION_ID =  "notificationId"
    const val KEY_WITH_MICROPHONE =  "withMicrophone"
    const val KEY_CALL_ID = "call_id"

    /**
     * Read as epoch milliseconds. The service falls back to the current time when this key is
     * absent.
     */
    const val KEY_CALL_START_TIME = "startTime"
}
