/*
 * Posts the ongoing-call notification through WorkManager instead of a service. create packs
 * title, content, call id and notification id into the work input and enqueues a one-time request.
 * The notification is built and posted in the worker's constructor, and doWork then just reports
 * success.
 */
package com.ixlalio.umc.notification

import android.app.NotificationManager
import android.content.Context

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.ixlalio.umca.App

import kotlin.jvm.JvmStatic

class OnGoingCallNotificationWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    companion object {
        @JvmStatic
        fun create(
            title: String,
            content: String,
            notificationId: Int, callId: String
        ) {
            // No start time is passed, so the chronometer counts from when the worker is
            // constructed rather than from the call start.
            val inputData = Data.Builder()
                .putString(NotificationConstants.KEY_TITLE, title)
                .putString(NotificationConstants.KEY_CALL_ID, callId)
                .putString(NotificationConstants.KEY_CONTENT, content)
                .putInt(NotificationConstants.KEY_NOTIFICATION_ID, notificationId)
                .build()

            val workerRequest = OneTimeWorkRequest.Builder(OnGoingCallNotificationWorker::class.java)
                .setInputData(inputData)
                .build()
            WorkManager
                .getInstance(App.appContext)
                .enqueue(workerRequest)
        }
    }

    override fun doWork(): Result {
        return Result.success()
    }

    /**
     * Runs when WorkManager instantiates the worker, before doWork is called.
     */
    init {
        val inputData = workerParams.inputData
        val title = inputData.getString(NotificationConstants.KEY_TITLE)
        val callId = inputData.getString(NotificationConstants.KEY_CALL_ID)
        val content = inputData.getString(NotificationConstants.KEY_CONTENT)
        // Defaults to 1 when absent.
        val notificationId = inputData.getInt(NotificationConstants.KEY_NOTIFICATION_ID, 1)
        // If any of the three strings is missing, nothing is posted, yet doWork still reports
        // success.
        if (title != null && content != null && callId != null) {
            val builder = OnGoingCallNotificationBuilder.build(
                title, content, callId
            )

            val mNotifyMgr =
                App.appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotifyMgr.notify(
                notificationId,
                builder
            )
        }
    }
}
