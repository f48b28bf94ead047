/*
 * Builds and posts the app's system notifications and creates the channels they go to.
 * Constructing the helper registers seven channels. The post methods then fill a
 * NotificationCompat builder, attach PendingIntents that reopen a main activity with extras
 * describing the tap, and pass it to the private notify, which builds and posts it through a
 * lazily fetched NotificationManager. Missed-call and chat posts each add a per-item notification
 * plus a group summary with a fixed id, so the system bundles them. The cancel methods remove
 * notifications by id or by channel, reading the manager's active list to decide what else to
 * clear.
 */
package com.ixlalio.umc.helper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import androidx.core.app.NotificationCompat
import com.bumptech.glide.Glide
import com.galvevik.vera.R
import com.galvevik.vera.grid.notification.ChatNotificationSettings
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.notification.CallNotificationData
import com.ixlalio.umc.notification.PushNotificationChatModel
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umc.utils.LocalContactsFinder
import com.ixlalio.umca.App
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wrapper class to simplify building & posting notification to the system.
 * Also contains some constants for notifications.
 */
class NotificationHelper(ctx: Context) : ContextWrapper(ctx) {
    /**
     * Filled on the first getManager call and reused by every later post and cancel.
     */
    private var mNotificationManager: NotificationManager? = null

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
     * code and target, and FLAG_IMMUTABLE stops the receiving side from changing them.
     */
    private val pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    // Create the notification channels for ongoing calls and chat messages.
    init {
        // Channels must exist before any notification can target them. Creating a channel that
        // already exists does not change its sound, vibration or importance, so edits to those
        // settings here reach only devices where the channel is new.
        val callChannel = NotificationChannel(
            INCOMING_CALL_CHANNEL,
            getString(R.string.call_label),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        callChannel.enableVibration(false)
        callChannel.setSound(null, null)
        callChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        getManager()?.createNotificationChannel(callChannel)
        // Uses the same label as the incoming-call channel but high importance, so its
        // notifications may appear as heads-up.
        val callBakgroundChannel = NotificationChannel(
            INCOMING_BACKGROUND_CALL_CHANNEL,
            getString(R.string.call_label),
            NotificationManager.IMPORTANCE_HIGH
        )
        callBakgroundChannel.setSound(null, null)
        callBakgroundChannel.enableVibration(false)
        callBakgroundChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

        getManager()?.createNotificationChannel(callBakgroundChannel)

        val outgoingCallChannel = NotificationChannel(
            OUTGOING_CALL_CHANNEL,
            getString(R.string.call_label),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        outgoingCallChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        outgoingCallChannel.setSound(null, null)
        outgoingCallChannel.enableVibration(false)
        getManager()?.createNotificationChannel(outgoingCallChannel)
        val chatChannel = NotificationChannel(
            CHAT_CHANNEL,
            getString(R.string.settings_preference_category_chat),
            NotificationManager.IMPORTANCE_HIGH
        )
        chatChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        chatChannel.setSound(null, null)
        chatChannel.enableVibration(false)
        getManager()?.createNotificationChannel(chatChannel)
        // Target of postCallNotification. Its user-visible name is a literal string, not a
        // resource.
        val callUiChannel = NotificationChannel(
            CALL_CHANNEL,
            "call ui",
            NotificationManager.IMPORTANCE_HIGH
        )
        callUiChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        callUiChannel.setSound(null, null)
        callUiChannel.enableVibration(false)
        getManager()?.createNotificationChannel(callUiChannel)

        // Badges are enabled so pending missed calls show on the launcher icon.
        val missedCallChannel = NotificationChannel(
            MISSED_CALL_CHANNEL,
            getString(R.string.settings_preference_category_calls),
            NotificationManager.IMPORTANCE_HIGH
        )
        missedCallChannel.setShowBadge(true)
        missedCallChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        missedCallChannel.setSound(null, null)
        missedCallChannel.enableVibration(false)
        getManager()?.createNotificationChannel(missedCallChannel)

        // Low importance keeps notifications on this channel silent and out of heads-up display.
        val audioPlaybackChannel= NotificationChannel(
            AUDIO_NOTIFICATION_CHANNEL_ID,
            "Audio Playback",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows currently playing audio"
            setShowBadge(false)
        }
        getManager()?.createNotificationChannel(audioPlaybackChannel)
    }
    /**
     * Posts one missed-call notification keyed by the call id's hash, then refreshes the group
     * summary under MISSED_CALL_ID. It suspends while the avatar is fetched on the IO dispatcher,
     * so it must run in a coroutine, and nothing is shown until that fetch finishes or fails.
     */
    suspend fun postMissedCallNotificationWithCallBack(model: CallNotificationData) {
        Log.i(TAG, "new PostMissedCallNotification::" + model)
        // The same call id always hashes to the same value, so posting a call again replaces its
        // notification instead of adding a second one.
        val id: Int = model.callID.hashCode()
        val subText = getString(R.string.missed_call_description)

        val mainActivityIntent = Intent(this, ColigoMainActivity::class.java)
        mainActivityIntent.putExtra(MISSED_CALL_NOTIF_INTENT, true)
        // Using id as the request code keeps each call's content intent separate. With a shared
        // code, FLAG_UPDATE_CURRENT would overwrite another call's extras.
        val pendingIntentContentIntent: PendingIntent = PendingIntent.getActivity(
            this,
            id,
            mainActivityIntent,
            pendingIntentFlag
        )
        var title = getMissedCallNotificationTitle(model)
        // Set title with prefix if available
        if (!model.prefix.isNullOrBlank() && model.prefix != "null") {
            title = "${model.prefix} $title"
        }

        // setDefaults(0) and a single zero-length vibrate entry keep the post silent, in line with
        // the channel's disabled sound and vibration.
        val callBuilder = NotificationCompat.Builder(getApplicationContext(), MISSED_CALL_CHANNEL)
            .setContentTitle(title)
            .setContentText(subText)
            .setSmallIcon(getSmallIcon(MISSED_CALL_ID))
            .setContentIntent(pendingIntentContentIntent)
            .setColor(resources.getColor(R.color.primary_main, null))
            .setDefaults(0)
            .setVibrate(longArrayOf(0))
            .setOngoing(false)
            .setAutoCancel(true) // removes the notification on touch
            .setGroup(MISSED_CALL_NOTIFICATIONS_GROUP)

        val from= model.from.lowercase(Locale.getDefault())
        // The comparison ignores case, so "Anonymous" lowercases to match anonymous, and such
        // calls get no callback action.
        if ( from != anonymous ) {
            // Null when the internal, user-provided and carrier-provided numbers are all absent.
            // In that case no action is added.
            val callBackNumber = getCallBackNumber(model)
            if (callBackNumber != null) {
                val callBackIntent = Intent(this, ColigoMainActivity::class.java).apply {
                    putExtra(BUNDLE_NOTIFICATION_CALL_BACK_ID, id)
                    putExtra(BUNDLE_NOTIFICATION_CALL_BACK_NUMBER, callBackNumber)
                }
                // id + 1 keeps this request code apart from the content intent's code, so the two
                // PendingIntents for one call do not replace each other.
                val callBackPendingIntent = PendingIntent.getActivity(
                    this,
                    id + 1,
                    callBackIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                callBuilder.addAction(
                    R.drawable.call_icon_modal,
                    getString(R.string.text_callback),
                    callBackPendingIntent
                )
            }
        }
        // Load avatar bitmap using Glide
        model.avatarUrl?.let { avatarUrl ->
            val bitmap = loadBitmapFromUrl(applicationContext, avatarUrl)
            // A failed or unset load leaves the notification without a large icon.
            bitmap?.let {
                // Set the circular avatar as the large icon
                val circularBitmap = getCircularBitmap(it)
                callBuilder.setLargeIcon(circularBitmap)
            }
        }
        Log.i(TAG, "Notifying individual notification: ID=$id")

        // Display the notification
        notify(id, callBuilder)
        // Post summary notification for group
        val summaryPendingIntent = Intent(this, ColigoMainActivity::class.java).let { intent ->
            intent.putExtra(MISSED_CALL_NOTIF_INTENT, true)
            // The fixed request code means every summary shares one PendingIntent, and its extras
            // are updated in place.
            PendingIntent.getActivity(this, MISSED_CALL_ID, intent, pendingIntentFlag)
        }

        // Posted after each child. Because the id is fixed, it replaces the previous summary, and
        // the shared group key makes the system bundle the children under it.
        val summaryNotification = NotificationCompat.Builder(getApplicationContext(), MISSED_CALL_CHANNEL)
            .setSmallIcon(getSmallIcon(MISSED_CALL_ID))
            .setGroup(MISSED_CALL_NOTIFICATIONS_GROUP)
            .setGroupSummary(true)
            .setColor(resources.getColor(R.color.primary_main, null))
            .setDefaults(0)
            .setVibrate(longArrayOf(0))
            .setOngoing(false)
            .setSound(null)
            .setContentIntent(summaryPendingIntent)
            .setAutoCancel(true)

        Log.i(TAG, "Notifying group summary notification: ID=$MISSED_CALL_ID")
        notify(MISSED_CALL_ID, summaryNotification)
    }

    /**
     * Scales the avatar into a square of 64 dp and masks it to a circle. The oval is drawn first
     * as the opaque destination, and SRC_IN then keeps bitmap pixels only inside the oval. At
     * density 2.0 the output is 128 by 128 pixels, and a non-square source is stretched to fill
     * it.
     */
    private fun getCircularBitmap(srcBitmap: Bitmap): Bitmap {
        val size: Int = (64 * App.appContext.resources.displayMetrics.density).toInt()
        val output = Bitmap.createBitmap(
            size, size,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(output)
        val paint = Paint()
        val dstRect = Rect(0, 0, size, size)
        val rectF = RectF(dstRect)
        paint.setAntiAlias(true)
        // Clears the canvas to fully transparent, so the corners outside the oval stay empty.
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawOval(rectF, paint)
        paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
        canvas.drawBitmap(srcBitmap, null, dstRect, paint)
        return output
    }

    /**
     * Returns the first usable number, checking internal, then user-provided, then
     * carrier-provided, and skipping empty strings and the text "null". For internal "" and
     * userProvided "555", it returns "555".
     */
    private fun getCallBackNumber(model: CallNotificationData): String? {
        if (model.internal == null || model.internal!!.isEmpty() || model.internal == "null") {
            if (model.userProvided == null || model.userProvided!!.isEmpty() || model.userProvided == "null") {
                if (model.carrierProvided == null || model.carrierProvided!!.isEmpty() || model.carrierProvided == "null") {
                    return null
                } else {
                    return model.carrierProvided
                }
            } else {
                return model.userProvided
            }
        } else {
            return model.internal
        }
    }

    /**
     * Posts a chat notification keyed by meeting id, then the chat group summary under CHAT_ID. It
     * does nothing when the message is null or when ChatNotificationSettings reports chat
     * notifications as disabled.
     */
    fun postChatNotification(chatMessage: PushNotificationChatModel?) {
        if (chatMessage == null || !ChatNotificationSettings.isEnabled()) return

        // One notification per meeting, so a newer message for the same meeting replaces the
        // earlier one.
        val notificationId = chatMessage.meetingId.hashCode()
        val activityClass = chatNotificationLaunchActivity()

        val chatIntent = Intent(this, activityClass).apply {
            // Meeting invites carry the meeting URL under MISSED_CALL_NOTIF_INTENT, and other
            // chats carry the meeting id under chat_id. The two kinds of tap differ only in which
            // extra is present.
            if (MeetingsHelper.isMeetingInvite(chatMessage.meetingUrl)) {
                putExtra(MISSED_CALL_NOTIF_INTENT, chatMessage.meetingUrl)
            } else {
                putExtra("chat_id", chatMessage.meetingId)
            }
        }

        val thisPendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            chatIntent,
            pendingIntentFlag,
        )

        val newChatNotification = NotificationCompat.Builder(applicationContext, CHAT_CHANNEL).apply {
            setContentTitle(chatMessage.title)
            setContentIntent(thisPendingIntent)
            setColor(resources.getColor(R.color.primary_main, null))
            setContentText(chatMessage.messageText)
            setSmallIcon(getSmallIcon(CHAT_ID))
            setDefaults(0)
            setVibrate(longArrayOf(0))
            setOngoing(false)
            setSound(null)
            setAutoCancel(true)
            setGroup(CHAT_NOTIFICATIONS_GROUP)
        }

        notify(notificationId, newChatNotification)

        // The summary tap carries CHAT_GROUP_NOTIF_INTENT, and its presence as a key is what sets
        // it apart from a single-chat tap.
        val summaryPendingIntent = Intent(this, activityClass).let { intent ->
            intent.putExtra(CHAT_GROUP_NOTIF_INTENT, "")
            PendingIntent.getActivity(this, CHAT_ID, intent, pendingIntentFlag)
        }

        val summaryNotification = NotificationCompat.Builder(applicationContext, CHAT_CHANNEL)
            .setSmallIcon(getSmallIcon(CHAT_ID))
            .setGroup(CHAT_NOTIFICATIONS_GROUP)
            .setGroupSummary(true)
            .setColor(resources.getColor(R.color.primary_main, null))
            .setDefaults(0)
            .setVibrate(longArrayOf(0))
            .setOngoing(false)
            .setSound(null)
            .setContentIntent(summaryPendingIntent)
            .setAutoCancel(true)

        // CHAT_ID and SINGLE_CHAT_NOTIFICATION are both 1, so this summary is the notification
        // that the cancel methods look for.
        notify(CHAT_ID, summaryNotification)
    }


    /**
     * Returns the activity class to use when launching the app from a chat notification.
     * Swyx uses a dedicated main activity; all other flavors use ColigoMainActivity.
     */
    private fun chatNotificationLaunchActivity(): Class<*> =
        if (FlavorHelper.isSwyxFlavor()) SwyxMainActivity::class.java else ColigoMainActivity::class.java

    /**
     * Posts a fixed incoming-call notification whose title and text use the same string. Because
     * CALL_ID is fixed, each call replaces the previous one.
     */
    fun postCallNotification() {
        val contentTitle = this.resources.getString(R.string.incoming_call)
        val contentText = this.resources.getString(R.string.incoming_call)
        val appContext = getApplicationContext()
        val newChatNotification = NotificationCompat.Builder(appContext, CALL_CHANNEL).apply {
            setContentTitle(contentTitle)
            setContentText(contentText)
            setSmallIcon(getSmallIcon(CALL_ID))
            setPriority(NotificationCompat.PRIORITY_HIGH)
            setSound(null)
            setAutoCancel(true)
            setColor(resources.getColor(R.color.primary_main, null))
            setGroup(CALL_NOTIFICATIONS_GROUP)
        }
        notify(CALL_ID, newChatNotification)
    }
    /**
     * Every post goes through here. It returns without posting if getManager yields null.
     */
    private fun notify(id: Int, notification: NotificationCompat.Builder) {
        val manager = getManager() ?: return
        manager.notify(id, notification.build())
    }
    /**
     * Cancels the notification whose id is chatId's hash, the same id postChatNotification used
     * for that meeting id. If exactly one active notification remains and its id is
     * SINGLE_CHAT_NOTIFICATION, that is the chat summary, and it is cancelled too so no lone
     * summary is left.
     */
    fun cancelChatNotification(chatId: String) {
        val id = chatId.hashCode()
        val manager = getManager() ?: return
        manager.cancel(id)
        // getActiveNotifications lists only notifications that this app has posted and that are
        // still showing.
        val notifications = manager.getActiveNotifications()
        if (notifications != null && notifications.size == 1) {
            val iterator = manager.getActiveNotifications().iterator()
            while (iterator.hasNext()) {
                val statusNotification = iterator.next()
                if (statusNotification.id == SINGLE_CHAT_NOTIFICATION) {
                    manager.cancel(SINGLE_CHAT_NOTIFICATION)
                }
            }

        }
    }

    /**
     * Works like cancelChatNotification but takes the id directly, so it can remove a notification
     * of any kind. The cleanup that follows still targets only id SINGLE_CHAT_NOTIFICATION.
     */
    fun cancel(id: Int) {
        Log.v(TAG, "Cancelling notification with ID: $id")
        val manager = getManager() ?: return
        manager.cancel(id)
        val notifications = manager.getActiveNotifications()
        if (notifications != null && notifications.size == 1) {
            val iterator = manager.getActiveNotifications().iterator()
            while (iterator.hasNext()) {
                val statusNotification = iterator.next()
                if (statusNotification.id == SINGLE_CHAT_NOTIFICATION) {
                    manager.cancel(SINGLE_CHAT_NOTIFICATION)
                }
            }
        }
    }

    /**
     * Filters the active list by channel id, so children and the MISSED_CALL_ID summary are
     * cleared together.
     */
    fun cancelAllMissedCallNotifications() {
        Log.v(TAG, "cancelAllMissedCallNotifications")
        val manager = getManager() ?: return
        val notifications = manager.getActiveNotifications()
        val missedCalls = notifications.filter {
            it.notification.channelId == MISSED_CALL_CHANNEL
        }

        missedCalls.forEach {
            manager.cancel(it.id)
        }

    }

    /**
     * With exactly two active missed-call notifications, taken as one child plus its summary,
     * everything is cleared so the summary does not remain alone. Otherwise only the matching id
     * is cancelled, and an id that is not active is ignored. For example, with three active
     * entries and id 42, only 42 is cancelled.
     */
    fun cancelMissedCallNotification(notificationId: Int) {
        Log.v(TAG, "cancelMissedCallNotification::id:$notificationId")

        val manager = getManager() ?: return

        val activeMissedCalls = manager.activeNotifications.filter {
            it.notification.channelId == MISSED_CALL_CHANNEL
        }

        if (activeMissedCalls.size == 2) {
            cancelAllMissedCallNotifications()
        } else {
            activeMissedCalls.forEach {
                if (it.id == notificationId) {
                    manager.cancel(notificationId)
                }
            }
        }
    }

    /**
     * Fetches the system NotificationManager on the first call and caches it in
     * mNotificationManager.
     */
    private fun getManager(): NotificationManager? {
        if (mNotificationManager == null) {
            mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return mNotificationManager
    }

    /**
     * Returns the small icon resource for the given notification id.
     *
     * @param notificationId int
     * @return int Small icon resource id
     */
    private fun getSmallIcon(notificationId: Int): Int {
        // Chooses by id constant, not by channel. CHAT_ID and MISSED_CALL_ID get their own icons,
        // and any other id, including CALL_ID, falls back to the voicemail drawable.
        return when (notificationId) {
            CHAT_ID -> R.drawable.notification_chat_icon
            MISSED_CALL_ID -> R.drawable.ic_communication_call_missed
            else -> R.drawable.icon_voicemail_notification
        }
    }


    companion object {


        /**
         * Fixed ids for summaries and the call notification. Per-item ids come from string hashes,
         * which can be any Int.
         */
        const val CHAT_ID = 1
        const val MISSED_CALL_ID = 2
        const val CALL_ID = 10
        const val NOTIFICATION_REQ_CODE = 2
        /**
         * Extra key used for both missed-call taps and meeting-invite chat taps.
         * MEETING_NOTIF_INTENT holds the same string.
         */
        const val MISSED_CALL_NOTIF_INTENT = "missed_call_notification_group_intent"
        const val MEETING_NOTIF_INTENT = "missed_call_notification_group_intent"
        const val SINGLE_CHAT_NOTIFICATION = 1
        const val CHAT_GROUP_NOTIF_INTENT = "chat_notification_group_intent"
        const val MISSED_CALL_CHANNEL = "missed_call"

        // A channel that will display information about the currently playing audio
        const val AUDIO_NOTIFICATION_CHANNEL_ID = "audio_playback_channel"
        /**
         * Evaluates to "missed_call_notifications_group".
         */
        const val MISSED_CALL_NOTIFICATIONS_GROUP = MISSED_CALL_CHANNEL + "_notifications_group"
        val TAG: String = NotificationHelper::class.java.simpleName

        /**
         * Keys under which the callback intent carries the notification id and the number to dial.
         */
        const val BUNDLE_NOTIFICATION_CALL_BACK_NUMBER = "BUNDLE_NOTIFICATION_CALL_BACK_KEY"
        const val BUNDLE_NOTIFICATION_CALL_BACK_ID = "BUNDLE_NOTIFICATION_CALL_BACK_ID_KEY"
        const val INCOMING_CALL_NOTIFICATION_DISPLAY_NAME_KEY = "key_display_name"
        const val INCOMING_CALL_NOTIFICATION_USER_PROVIDED_KEY = "key_user_provided"

        private const val INCOMING_CALL_CHANNEL = "incoming_call"
        private const val INCOMING_BACKGROUND_CALL_CHANNEL = "incoming_background_call_channel"
        private const val OUTGOING_CALL_CHANNEL = "outgoing_call"
        private const val CHAT_CHANNEL = "chat"
        private const val CALL_CHANNEL = "call"

        //Notifications Groups
        private const val CALL_NOTIFICATIONS_GROUP = "call_" + "notifications_group"
        private const val CHAT_NOTIFICATIONS_GROUP = "chat_" + "notifications_group"

        private const val DEFAULT_LARGE_ICON_DP_SIZE = 64


    }

    /**
     * Lowercase value compared against the lowercased caller name to detect anonymous calls.
     */
    val anonymous       = "anonymous"
    /**
     * Load avatar from URL and convert to Bitmap.
     *
     * @param context Context to use for loading Glide.
     * @param url     Avatar image URL.
     * @return Loaded bitmap or null.
     */
    private suspend fun loadBitmapFromUrl(context: Context, url: String): Bitmap? {
        // Blocks on Glide's future inside the IO dispatcher, so the caller suspends instead of
        // blocking its own thread. Any load error is logged and turned into null.
        return withContext(Dispatchers.IO) {
            try {
                Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .submit()
                    .get()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load avatar: ${e.message}")
                null
            }
        }
    }

    /**
     * Generates notification title for a missed call based on caller info.
     *
     * @return Notification title.
     */
    private fun getMissedCallNotificationTitle(model :CallNotificationData): String {


        // Checks run in this order: anonymous caller, then the caller name when an internal number
        // exists, then the internal number, then the contact name or raw user-provided number,
        // then the carrier number, and finally the unknown string. From "Desk" with internal "200"
        // gives "Desk". From "Desk" with internal null and userProvided "555" gives the contact
        // name for 555, or "555".
        if( !model.from.isNullOrBlank() && model.from != "null"){
            if( model.from.lowercase(Locale.getDefault()) == anonymous ){
                return  getString(R.string.anonymous)
            }
        }
        if( !model.from.isNullOrBlank() && model.from != "null"){
            // Only null and "null" are ruled out here, so an empty internal number still lets from
            // be used.
            if( model.internal != null && model.internal != "null"){
                return  model.from
            }
        }
        if( !model.internal.isNullOrBlank() && model.internal != "null"){
            return  model.internal
        }
        if( !model.userProvided.isNullOrBlank() && model.userProvided != "null"){
               // A matching local contact's display name takes precedence over the raw number.
               return lookupContactName(model.userProvided) ?: model.userProvided
        }
        if( !model.carrierProvided.isNullOrBlank() && model.carrierProvided != "null"){
            return lookupContactName(model.carrierProvided) ?: model.carrierProvided
        }
        return getString(R.string.unknown)

    }


    /**
     * Look up a display name using the phone number via Local Contact helper.
     *
     * @param number Number to look up.
     * @return Display name found in Local Contact helper, otherwise null.
     */
    private fun lookupContactName(number: String): String? {
        // Null when the lookup finds no contact for the number.
        return LocalContactsFinder.getLocalContactByPhoneNumber(number)?.displayName
    }
}
