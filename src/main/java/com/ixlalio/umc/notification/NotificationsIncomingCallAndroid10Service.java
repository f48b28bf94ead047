package com.ixlalio.umc.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;
import com.ixlalio.umc.grid.compose.ui.activities.UmcaInCallActivity;
import com.ixlalio.umc.telecom.TelecomUtil;
import com.ixlalio.umc.utils.common.Logger;
import com.ixlalio.umca.App;

import java.util.Objects;

/**
 * Shows the incoming-call notification under the fixed id ID_NOTIFICATION_VOIP. It works both as a
 * started service and as a bound service.
 */
public class NotificationsIncomingCallAndroid10Service extends Service {
    public static final String CALL_ACTION = "callAction";
    public static final String ACTION_ANSWER_CALL = "answerCall";
    public static final String ACTION_SHOW_CALL = "showCall";
    public static final String ACTION_DECLINE_CALL = "declineCall";
    /**
     * The three PendingIntents target the same activity and differ only in extras, so distinct
     * request codes keep them from overwriting each other.
     */
    public static final int REQUEST_CODE_ANSWER = 1200;
    public static final int REQUEST_CODE_SHOW = 1202;
    public static final int REQUEST_CODE_DECLINE = 1201;
    /**
     * Each new incoming call replaces the previous incoming-call notification.
     */
    public static final int ID_NOTIFICATION_VOIP = 992;
    private static final String CHANNEL_VOIP_ID_HIGH_PRIORITY = "swyx-12";
    private static final String CHANNEL_VOIP_ID_DEFAULT_PRIORITY = "swyx-11";



    private final IBinder binder = new LocalBinder();

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public NotificationsIncomingCallAndroid10Service getService() {
            // Return this instance so clients can call public methods
            return NotificationsIncomingCallAndroid10Service.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Logger.in("Service created.");
    }

    /**
     * A null intent, as on a system restart, shows nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.in("Service onStartCommand.");
        if (intent != null) {
            showNotification(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Both channels are registered on every call because the channel is picked from the current
     * foreground state. Any exception is logged, and no notification is shown.
     */
    public void showNotification(Intent intent) {
        Logger.in("Service showNotification.");
        try {
            createChannel(true);
            createChannel(false);

            Bundle bundle = (intent != null) ? intent.getExtras() : null;
            if (bundle != null) {
                final String message = bundle.getString("message", "");
                final String idNotification = bundle.getString("callId", null);
                byte[] byteArray = bundle.getByteArray("image");
                final Bitmap bitmap = (byteArray != null) ? BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length) : null;

                Intent resultIntent = new Intent(App.Companion.getAppContext(), UmcaInCallActivity.class);
                // Only the show intent clears the existing task; answer and decline reuse the
                // default launch flags.
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                resultIntent.putExtra(CALL_ACTION, ACTION_SHOW_CALL);
                resultIntent.putExtra("callId", idNotification);
                TaskStackBuilder showTaskStackBuilder = TaskStackBuilder.create(App.Companion.getAppContext());
                showTaskStackBuilder.addNextIntentWithParentStack(resultIntent);
                PendingIntent showPending = showTaskStackBuilder.getPendingIntent(REQUEST_CODE_SHOW, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Intent answerIntent = new Intent(App.Companion.getAppContext(), UmcaInCallActivity.class);
                answerIntent.putExtra(CALL_ACTION, ACTION_ANSWER_CALL);
                answerIntent.putExtra("callId", idNotification);
                TaskStackBuilder taskStackBuilderAnswer = TaskStackBuilder.create(App.Companion.getAppContext());
                taskStackBuilderAnswer.addNextIntentWithParentStack(answerIntent);
                PendingIntent pendingAnswerIntent = taskStackBuilderAnswer.getPendingIntent(REQUEST_CODE_ANSWER, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Intent declineIntent = new Intent(App.Companion.getAppContext(), UmcaInCallActivity.class);
                declineIntent.putExtra(CALL_ACTION, ACTION_DECLINE_CALL);
                declineIntent.putExtra("callId", idNotification);
                TaskStackBuilder taskStackBuilderDecline = TaskStackBuilder.create(App.Companion.getAppContext());
                taskStackBuilderDecline.addNextIntentWithParentStack(declineIntent);
                PendingIntent pendingDeclineIntent = taskStackBuilderDecline.getPendingIntent(REQUEST_CODE_DECLINE, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // In the foreground, the notification uses the default channel, stays silent and
                // has no full-screen intent. In the background, it uses the high channel and a
                // full-screen intent.
                boolean isAppInForeground = App.Companion.isAppInForeground();
                int priority = isAppInForeground ? NotificationCompat.PRIORITY_DEFAULT :
                                                   NotificationCompat.PRIORITY_HIGH;
                final NotificationCompat.Builder notificationNonTelecomBuilder = new NotificationCompat.Builder(this,
                        isAppInForeground ? CHANNEL_VOIP_ID_DEFAULT_PRIORITY :
                                            CHANNEL_VOIP_ID_HIGH_PRIORITY)
                        .setContentText(!TextUtils.isEmpty(message) ? message :
                                App.Companion.getAppContext().getResources().getString(R.string.notification_answer_decline_call))
                        .setContentTitle(App.Companion.getAppContext().getResources().getString(R.string.incoming_call))
                        .setSmallIcon(R.drawable.status_bar_icon)
                        .setColor(ContextCompat.getColor(App.Companion.getAppContext(), R.color.color_neutral_50))
                        .setLargeIcon(bitmap)
                        .setPriority(priority)
                        .setCategory(Notification.CATEGORY_CALL)
                        .addAction(R.drawable.status_bar_icon,
                                getActionText(R.string.callcontrol_text_call_options_answer, R.color.success_main),
                                pendingAnswerIntent)
                        .addAction(R.drawable.status_bar_icon,
                                getActionText(R.string.callcontrol_text_call_options_decline, R.color.error_main),
                                pendingDeclineIntent)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setSilent(isAppInForeground)
                        .setFullScreenIntent(showPending, !isAppInForeground);

                // With telecom enabled, the system CallStyle draws its own answer and decline
                // buttons, with message as the caller name. Otherwise the custom action builder
                // above is used.
                final NotificationCompat.Builder notificationBuilder = !TelecomUtil.INSTANCE.isTelecomEnabledByUser() ? notificationNonTelecomBuilder :
                        new NotificationCompat.Builder(this, isAppInForeground ? CHANNEL_VOIP_ID_DEFAULT_PRIORITY :
                                                                                 CHANNEL_VOIP_ID_HIGH_PRIORITY)
                        .setSmallIcon(R.drawable.status_bar_icon)
                        .setStyle(NotificationCompat.CallStyle.forIncomingCall(
                                new Person.Builder().setName(message).build(),
                                pendingDeclineIntent,
                                pendingAnswerIntent))
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setSilent(isAppInForeground)
                        .setFullScreenIntent(showPending, !isAppInForeground);

                final Notification mNotification = notificationBuilder.build();
                Logger.i(" Display Notification VOIP");
                NotificationManager notificationManager = (NotificationManager) App.Companion.getAppContext().getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.notify(ID_NOTIFICATION_VOIP, mNotification);
                }
            }
        } catch (Exception e) {
            Logger.e("Error:" + e.getMessage());
        }
    }

    /**
     * The colour span covers the whole label.
     */
    private Spannable getActionText(int id, int color) {
        Spannable spannable = new SpannableString(App.Companion.getAppContext().getText(id));
        spannable.setSpan(new ForegroundColorSpan(App.Companion.getAppContext().getColor(color)), 0, spannable.length(), 0);
        return spannable;
    }

    /**
     * VoIP channels have no sound or vibration. As with all channels, these settings apply only
     * when the id is first registered.
     */
    private void createChannel(boolean highPriority) {
        CharSequence name = App.Companion.getAppContext().getResources().getString(R.string.notification_channel_call_voip);
        NotificationChannel notificationChannel = getNotificationChannelVoip(name.toString(), highPriority);

        notificationChannel.setDescription(name.toString());
        notificationChannel.setSound(null, null);
        notificationChannel.enableVibration(false);

        NotificationManager notificationManager = App.Companion.getAppContext().getSystemService(NotificationManager.class);
        Objects.requireNonNull(notificationManager).createNotificationChannel(notificationChannel);
    }

    /**
     * The id parameter is used as the channel's display name; the channel id is chosen by
     * highPriority.
     */
    private static NotificationChannel getNotificationChannelVoip(String id, boolean highPriority) {
        return new NotificationChannel(highPriority ?
                                                CHANNEL_VOIP_ID_HIGH_PRIORITY :
                                                CHANNEL_VOIP_ID_DEFAULT_PRIORITY,
                id,
                highPriority ?
                        NotificationManager.IMPORTANCE_HIGH :
                        NotificationManager.IMPORTANCE_DEFAULT);
    }
}
