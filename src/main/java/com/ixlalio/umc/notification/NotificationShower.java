/*
 * Builds and posts Android notifications for missed calls, voicemails and chat messages through
 * NotificationCompat builders, and cancels them by id, by tag and id, or by deleting the
 * missed-call channel. Each show method gets the NotificationManager from the app context and
 * calls setupChannel first, which creates one NotificationChannel per known id, caches it in a
 * static field and registers it. Then it applies the shared options, content and a content
 * PendingIntent, and posts under the caller's id. Missed-call and voicemail notifications go
 * through setImageAndShow, which may post later, once Glide delivers a circle-cropped photo. For
 * grouped chats, buildGroupNotification returns child builders tagged through their extras, and
 * showNotificationChannelMessagesGrouped posts them by tag before posting the untagged summary.
 */
package com.ixlalio.umc.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.galvevik.vera.R;
import com.ixlalio.umc.grid.compose.ui.theme.data.PictogramKey;
import com.ixlalio.umc.utils.common.Logger;
import com.ixlalio.umca.App;

import java.util.Iterator;
import java.util.List;

public class NotificationShower {

    //Channel id registry
    private static final String CHANNEL_MESSAGE_ID = "swyx-03"; //Id of the android notification channel of messages
    private static final String CHANNEL_CALLS_MISSED_ID = "swyx-04"; //Id of the android notification channel of missed calls
    private static final String CHANNEL_PERSISTENT_ID = "swyx-05"; //Id of the android notification channel of Persistent notifications
    private static final String CHANNEL_VOICEMAIL_ID = "swyx-15"; //VoiceMail notification

    /**
     * Filled lazily by getNotificationChannel and never reset here, so
     * removeMissedNotificationChannel leaves channelMissedCalls set and the next setupChannel
     * registers that same object again.
     */
    private static NotificationChannel channelMessage = null;
    private static NotificationChannel channelMissedCalls = null;
    private static NotificationChannel channelPersistent = null;
    private static NotificationChannel channelVoicemails = null;

    /**
     * The channel is registered before anything is posted; when urlPhoto is non-null, the post
     * happens later, from a Glide callback, after this method has returned.
     */
    public static void showNotificationChannelMissedCalls(int idNotification, String title, String content, String urlPhoto, Intent notificationIntent) {
        // Use NotificationCompat.Builder to set up our notification.
        Logger.in("display Missed call notification.");
        NotificationManager notificationManager = (NotificationManager) App.Companion.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.Companion.getAppContext(), CHANNEL_CALLS_MISSED_ID);
        setupChannel(CHANNEL_CALLS_MISSED_ID, notificationManager, builder, R.string.notification_channel_calls);
        setOptions(builder, false);
        // The content goes into a BigTextStyle, so the full text shows when the notification is
        // expanded.
        setContent(builder, title, content);
        setIntent(builder, notificationIntent, false);
        builder.setSmallIcon(R.drawable.ic_communication_call_missed);
        builder.setColor(ContextCompat.getColor(App.Companion.getAppContext(), R.color.color_primary_main));
        setImageAndShow(builder, urlPhoto, idNotification, notificationManager);
    }


    /**
     * setImageAndShow posts the notification with this id after the intent and colour are set.
     */
    public static void showNotificationUnreadVoicemails(int idNotification, String title, String content, Intent notificationIntent, String urlPhoto) {
        // Use NotificationCompat.Builder to set up our notification.
        Logger.in("display Vociemail notification new.");
        NotificationManager notificationManager = (NotificationManager) App.Companion.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.Companion.getAppContext(), CHANNEL_VOICEMAIL_ID);
        builder.setSmallIcon(R.drawable.icon_voicemail_notification);
        setupChannel(CHANNEL_VOICEMAIL_ID, notificationManager, builder, R.string.notification_channel_voicemails);
        setOptions(builder, false);
        // No BigTextStyle here, unlike the missed-call path, so the content stays plain collapsed
        // text.
        builder.setContentTitle(title).setContentText(content);
        // The subtext is the voicemail string with a "- " prefix.
        builder.setSubText("- " + getApplicationContext().getString(R.string.voicemail));
        setIntent(builder, notificationIntent, false);
        builder.setColor(ContextCompat.getColor(App.Companion.getAppContext(), R.color.neutral_main));
        setImageAndShow(builder, urlPhoto, idNotification, notificationManager);
    }

    /**
     * Hands off to OnGoingCallNotificationWorker.create, with the title taken from the
     * non_softphone_notification_title string resource plus the content, notification id and call
     * id.
     */
    public static void showNotificationChannelPersistent(String callID, int idNotification, String title, String content, Intent notificationIntent) {
        OnGoingCallNotificationWorker.create(App.Companion.getAppContext().getResources().getString(R.string.non_softphone_notification_title), content, idNotification, callID);
    }


    /**
     * Runs on every setupChannel call, before createNotificationChannel; Android applies sound,
     * vibration and lights only when a channel id is first created, so later changes to these
     * values reach only new installs or recreated channels.
     */
    private static void configureChannel(NotificationChannel channel, boolean isChannelPersistent) {
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        channel.enableVibration(true);
        channel.enableLights(true);
        // Timings in milliseconds, alternating off and on, so it starts with a 100 ms pause and
        // then vibrates for 200 ms.
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        channel.setShowBadge(true);
        // Private visibility hides the notification content on a secure lock screen.
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        channel.setSound(defaultSound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());
    }


    /**
     * Sets on the builder the same high priority, private visibility and vibration pattern that
     * configureChannel sets on a channel, and also marks the notification as a message.
     */
    private static void configureBuilderPrevious26(NotificationCompat.Builder builder) {
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        long[] vibrationPattern = new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400};
        builder.setVibrate(vibrationPattern);
    }

    /**
     * With false, tapping dismisses the notification (auto-cancel) and the blue light blinks 3000
     * ms on and 500 ms off; with true, it stays ongoing and cannot be swiped away. Every caller in
     * this class passes false.
     */
    private static void setOptions(NotificationCompat.Builder builder, boolean isChannelPersistent) {
        if (!isChannelPersistent) {
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
            builder.setLights(Color.BLUE, 3000, 500);
            builder.setOngoing(false);
            builder.setAutoCancel(true);
        } else {
            builder.setOngoing(true);
            builder.setAutoCancel(false);
        }
    }

    private static void setContent(NotificationCompat.Builder builder, String title, String content) {
        builder.setContentTitle(title);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(content);
        builder.setStyle(style);
    }

    /**
     * When a URL is given, the notification is posted only when Glide delivers the bitmap. If the
     * load fails, it is posted without the photo. The builder is captured and built at that later moment, so it
     * includes any changes made to it before then. A null application context posts nothing.
     */
    private static void setImageAndShow(NotificationCompat.Builder builder, String urlImage, int idNotification, NotificationManager notificationManager) {
        // With no application context, nothing is built or posted and no error is reported.
        if (getApplicationContext() != null) {
            Context context = getApplicationContext();
            if (urlImage != null) {
                // The CustomTarget is made without a size, so Glide loads at the image's original
                // size before the circle crop.
                Glide.with(getApplicationContext()).asBitmap().load(urlImage).circleCrop().into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        Logger.d("Image loaded");
                        builder.setLargeIcon(resource);
                        // The builder is built only here, inside the callback, so it includes
                        // every change the caller made after setImageAndShow returned.
                        Notification mNotification = builder.build();
                        notificationManager.notify(idNotification, mNotification);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        notificationManager.notify(idNotification, builder.build());
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
            } else {
                // Looks up the fallback avatar by resource name, with hyphens in the pictogram key
                // turned into underscores because resource names cannot contain hyphens: a key
                // "a-b" resolves the drawable "a_b".
                int res = context.getResources().getIdentifier(PictogramKey.OtherAvatarDummy.INSTANCE.getKey().replace("-", "_"), "drawable", context.getPackageName());
                builder.setLargeIcon(getBitmapFromVectorDrawable(context, res));
                notificationManager.notify(idNotification, builder.build());
            }
        }
    }

    /**
     * Read from App.Companion on each call rather than cached.
     */
    private static Context getApplicationContext() {
        return App.Companion.getAppContext();
    }

    /**
     * An empty or null chatId selects the direct-chat template, formatted with the title only;
     * otherwise the group template is formatted with the title and then chatId. HtmlCompat renders
     * any markup in the templates. Both message paths in this class pass "", while
     * buildGroupNotification passes the group id.
     */
    private static void setChatContent(NotificationCompat.Builder builder, String chatId, String title, String content) {
        Logger.d("setChatContent " + chatId + " | " + title + " | " + content);
        if (TextUtils.isEmpty(chatId)) {
            builder.setContentTitle(HtmlCompat.fromHtml(String.format(App.Companion.getAppContext().getResources().getString(R.string.notification_direct_chat_title_template), title), HtmlCompat.FROM_HTML_MODE_LEGACY));
            builder.setSubText(App.Companion.getAppContext().getResources().getString(R.string.notification_chat_message));
        } else {
            builder.setContentTitle(HtmlCompat.fromHtml(String.format(App.Companion.getAppContext().getResources().getString(R.string.notification_group_chat_title_template), title, chatId), HtmlCompat.FROM_HTML_MODE_LEGACY));
            builder.setSubText(App.Companion.getAppContext().getResources().getString(R.string.notification_group_chat_message));
        }
        builder.setContentText(content);
    }

    private static void setIntent(NotificationCompat.Builder builder, Intent notificationIntent, boolean isSaferIntent) {
        // A null intent leaves the builder without a content intent.
        if (notificationIntent == null) {
            return;
        }
        //Random number is needed to be set like a Request code to not overwrite the same Intents.
        final int NUMBER_MIN = 1000;
        // Masking with 0xfffffff keeps the low 28 bits of the clock, so the code is never
        // negative; it repeats about every 74.6 hours (268435455 ms), and two calls in the same
        // millisecond get the same code.
        int randomNumber = (int) (System.currentTimeMillis() & 0xfffffff);
        // PendingIntents with the same request code and matching intents are shared, and
        // FLAG_UPDATE_CURRENT overwrites their extras. So every non-safer call, which uses 1000,
        // can change the extras seen by earlier notifications, while safer calls usually get a
        // fresh PendingIntent.
        int requestCode = (isSaferIntent) ? randomNumber : NUMBER_MIN;
        builder.setContentIntent((PendingIntent.getActivity(
                App.Companion.getAppContext(),
                requestCode,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
    }

    /**
     * Cancels only the untagged notification with this id; tagged group children need
     * removeNotificationTag with the same tag.
     */
    public static void removeNotification(Context context, int idNotification) {
        Logger.d("Remove Notification " + idNotification);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(idNotification);
    }

    /**
     * Deleting the channel also removes the notifications posted on it.
     */
    public static void removeMissedNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.deleteNotificationChannel(CHANNEL_CALLS_MISSED_ID);
    }

    public static void removeNotificationTag(Context context, String tag, int idNotification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(tag, idNotification);
    }

    /**
     * With isToCreate false, returns only the cached channel, or null. With true, it first creates
     * a missing channel with IMPORTANCE_HIGH; the name is used only at that first creation. An
     * unknown id logs a warning, twice when isToCreate is true, and returns null.
     */
    private static NotificationChannel getNotificationChannel(String id, String name, boolean isToCreate) {
        //Returns a channel of notifications
        if (isToCreate) {
            switch (id) {
                case CHANNEL_MESSAGE_ID:
                    channelMessage = (channelMessage == null) ? new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH) :
                            channelMessage;
                    break;
                case CHANNEL_CALLS_MISSED_ID:
                    channelMissedCalls = (channelMissedCalls == null) ? new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH) :
                            channelMissedCalls;
                    break;
                case CHANNEL_PERSISTENT_ID:
                    channelPersistent = (channelPersistent == null) ? new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH) :
                            channelPersistent;
                    break;
                case CHANNEL_VOICEMAIL_ID:
                    channelVoicemails = (channelVoicemails == null) ? new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH) :
                            channelVoicemails;
                    break;
                default:
                    Logger.w("Unexpected. ID channel unknown!!. Cannot create." + id);
            }
        }
        switch (id) {
            case CHANNEL_MESSAGE_ID:
                return channelMessage;
            case CHANNEL_CALLS_MISSED_ID:
                return channelMissedCalls;
            case CHANNEL_PERSISTENT_ID:
                return channelPersistent;
            case CHANNEL_VOICEMAIL_ID:
                return channelVoicemails;
            default:
                Logger.w("Unexpected. ID channel unknown!!. Cannot create." + id);
                return null;
        }
    }

    /**
     * Resolves the channel name from idName on every call. Registering an id that already exists
     * does not reset settings the user has changed on it.
     */
    private static void setupChannel(String id, NotificationManager notificationManager, NotificationCompat.Builder builder, int idName) {
        // Create the notification channel if needed and register it.
        String name = App.Companion.getAppContext().getString(idName);
        NotificationChannel channel;
        channel = getNotificationChannel(id, name, false);
        if (channel == null) {
            channel = getNotificationChannel(id, name, true);
        }
        if (channel != null) {
            configureChannel(channel, false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts at once, with no large icon, unlike the missed-call and voicemail paths.
     */
    public static void showNotificationChannelMessage(int idNotification, String title, String content, Intent notificationIntent) {
        final String CHANNEL_NAME = CHANNEL_MESSAGE_ID;
        Logger.d("" + channelMessage);
        NotificationManager notificationManager = (NotificationManager) App.Companion.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.Companion.getAppContext(), CHANNEL_NAME);
        setupChannel(CHANNEL_NAME, notificationManager, builder, R.string.notification_channel_messages);
        setOptions(builder, false);
        builder.setSmallIcon(R.drawable.notification_chat_icon);
        builder.setColor(ContextCompat.getColor(App.Companion.getAppContext(), R.color.primary_main));
        setChatContent(builder, "", title, content);
        // The big title is the raw title, so the expanded view shows it without the HTML template
        // used by the collapsed title; empty content keeps the plain collapsed layout.
        if (!TextUtils.isEmpty(content)) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.setBigContentTitle(title);
            style.bigText(content);
            builder.setStyle(style);

        }
        setIntent(builder, notificationIntent, false);
        notificationManager.notify(idNotification, builder.build());
        Logger.d("channelMessage " + channelMessage + " channelMissedCall " + channelMissedCalls);
    }

    /**
     * mapContentGrouped must hold only NotificationCompat.Builder elements, such as those from
     * buildGroupNotification, because the iterator casts each one. idChar is used as the string
     * resource for the channel name.
     */
    public static void showNotificationChannelMessagesGrouped(int idNotification, int idChar, List mapContentGrouped, String title, String content, Intent notificationIntent) {
        final String CHANNEL_NAME = CHANNEL_MESSAGE_ID;
        Logger.d("" + channelMessage);
        NotificationManager notificationManager = (NotificationManager) App.Companion.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.Companion.getAppContext(), CHANNEL_NAME);
        setupChannel(CHANNEL_NAME, notificationManager, builder, idChar);
        setOptions(builder, false);
        setChatContent(builder, "", title, content);
        builder.setSmallIcon(R.drawable.notification_chat_icon);
        builder.setColor(ContextCompat.getColor(App.Companion.getAppContext(), R.color.primary_main));
        // The same group key that buildGroupNotification sets, so the children are bundled under
        // this summary.
        builder.setGroup(CHANNEL_MESSAGE_ID);
        builder.setGroupSummary(true);

        setIntent(builder, notificationIntent, true);
        Notification mNotification = builder.build();

        Iterator<NotificationCompat.Builder> iterator = mapContentGrouped.iterator();
        while (iterator.hasNext()) {
            NotificationCompat.Builder notificationBuilder = iterator.next();
            // Reads the tag stored by buildGroupNotification; a builder without one gets "TAG_na".
            String tag = notificationBuilder.getExtras().getString("TAG", "TAG_na");
            // The children share idNotification with the summary, but Android keys notifications
            // by tag and id, so they do not collide. Two builders with the same tag replace one
            // another.
            notificationManager.notify(tag, idNotification, notificationBuilder.build());
        }
        Logger.d("Display notification grouped");
        // The summary is posted after all the children.
        notificationManager.notify(idNotification, mNotification);

    }

    /**
     * Returns the builder without posting it; the tag is kept in the extras under "TAG", where
     * showNotificationChannelMessagesGrouped reads it. The channel is still registered here.
     */
    public static NotificationCompat.Builder buildGroupNotification(int idChar, String idNotificationTag, String userGroupJid, String title, String content, long idTstamp, Intent notificationIntent) {
        final String CHANNEL_NAME = CHANNEL_MESSAGE_ID;
        Logger.d("" + channelMessage);
        NotificationManager notificationManager = (NotificationManager) App.Companion.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.Companion.getAppContext(), CHANNEL_NAME);
        setupChannel(CHANNEL_NAME, notificationManager, builder, idChar);
        setOptions(builder, false);
        setChatContent(builder, userGroupJid, title, content);
        Bundle extras = new Bundle();
        extras.putString("TAG", idNotificationTag);
        builder.setExtras(extras);
        builder.setSmallIcon(R.drawable.notification_chat_icon);
        builder.setColor(App.Companion.getAppContext().getResources().getColor(R.color.primary_main));
        // Shows the message time instead of the posting time.
        builder.setWhen(idTstamp);
        builder.setShowWhen(true);
        builder.setGroup(CHANNEL_MESSAGE_ID);
        setIntent(builder, notificationIntent, true);
        return builder;
    }

    /**
     * Draws the drawable at its intrinsic pixel size into an ARGB_8888 bitmap; a 24dp vector at
     * density 3 gives 72×72. A missing drawable returns null. The drawable needs a positive
     * intrinsic size, since createBitmap rejects zero or negative dimensions.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable != null) {
            // mutate keeps the setBounds call below from changing the state that other users of
            // the same resource share.
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        Bitmap bitmap = (drawable != null) ? Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888) : null;
        Canvas canvas = (bitmap != null) ? new Canvas(bitmap) : null;
        if ((drawable != null) && (canvas != null)) {
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }
}
