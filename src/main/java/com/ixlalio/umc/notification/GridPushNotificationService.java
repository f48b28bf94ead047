/*
 * Receives push messages for the app and routes them by service type. Chat messages go to
 * ChatPushHandler, call messages update stored caller details and the softphone, and alert
 * messages are rebroadcast as missed-call data. Message handling is handed to an executor from
 * TaskExecutor. For call messages, softphone registration starts directly in onMessageReceived, as
 * a foreground service or, when the platform refuses that, as a WorkManager job. Chat and alert
 * results reach the rest of the app through package-restricted broadcasts that share the same
 * action and extra keys and differ in the service extra.
 */
package com.ixlalio.umc.notification;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.galvevik.vera.grid.concurrency.TaskExecutor;
import com.galvevik.vera.grid.notification.GridNotificationService;
import com.galvevik.vera.utils.common.preferences.DataStoreManager;
import com.ixlalio.umc.calls.SoftphoneWrapper;
import com.ixlalio.umc.helper.FlavorHelper;
import com.ixlalio.umc.services.InitializationService;
import com.ixlalio.umca.App;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public class GridPushNotificationService extends GridNotificationService {

    /**
     * Executor to which each received message is handed for handling.
     */
    private final ExecutorService executor = TaskExecutor.getNewInstance(5);
    public final String TAG = GridPushNotificationService.class.getSimpleName();

    @Override
    public void onCreate() {
        // App initialization runs before the base service's own onCreate.
        InitializationService.Companion.run(getApplicationContext());
        super.onCreate();
    }

    /**
     * The executor task and the call branch below are independent: registration for a call starts
     * here without waiting for the task. If execute throws, control goes straight to the catch and
     * the call branch is skipped.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Log.w(TAG, "onMessageReceived()");
        try {
            executor.execute(() -> {
                Log.d(TAG, "onMessageReceived() called with: remoteMessage -> " + remoteMessage);
                Log.w(TAG, "We are about to wake up the device");

                // The base class handling runs inside the executor task, before this class's
                // routing.
                super.onMessageReceived(remoteMessage);

                handleMessages(remoteMessage);
            });
            if ("call".equals(PushNotificationHelper.getServiceTypeFromPush(remoteMessage))
                    && !FlavorHelper.INSTANCE.isSmartMobileApp()) {

                // The waiting-for-invite flag is set before registration starts, whichever way
                // registration is started.
                SoftphoneWrapper.setWaitingForInvite(true);
                try {
                    startRegisterAsAForegroundService();
                } catch (ForegroundServiceStartNotAllowedException e) {
                    startRegisterAsAWorker();
                }
            }
        } catch (NullPointerException | RejectedExecutionException e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void startRegisterAsAWorker() {
        Log.d(TAG, "Foreground service not allowed, worker will be started");
        OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(SoftphoneRegisterWorker.class).build();
        WorkManager.getInstance(getApplicationContext()).enqueue(myWorkRequest);
    }

    /**
     * Uses the global application context, which is why the method can be static.
     */
    private static void startRegisterAsAForegroundService() {
        Intent softphoneService = new Intent(App.Companion.getAppContext(), SoftphoneRegisterForegroundService.class);
        ContextCompat.startForegroundService(App.Companion.getAppContext(), softphoneService);
    }

    /**
     * Final, so subclasses cannot change token handling; it only logs the token after the base
     * class has run.
     */
    @Override
    public final void onNewToken(String token) {
        super.onNewToken(token);
        Log.i(TAG, "New token received: " + token);
    }

    /**
     * Chat and call exclude each other, and alert is checked separately. Because the types are
     * distinct strings, at most one handler runs, and a null or unknown type runs none.
     */
    private void handleMessages(final RemoteMessage remoteMessage) {
        String serviceType = PushNotificationHelper.getServiceTypeFromPush(remoteMessage);
        if ("chat".equals(serviceType)) {
            ChatPushHandler.handle(this, remoteMessage);
        } else if ("call".equals(serviceType)) {
            handleCallNotification(remoteMessage);
        }

        if("alert".equals(serviceType)) {
            handleMissedCallNotification(remoteMessage);
        }
    }

    private void handleMissedCallNotification(RemoteMessage remoteMessage) {
        final CallNotificationData callData = PushNotificationHelper.getMissedNotificationFromPush(remoteMessage);
        broadcastChatNotification(callData);
    }

    /**
     * Caller details are stored only for an external call with non-empty user-provided and from
     * values, and they are written before the softphone check. When no call is active, the
     * softphone is killed.
     */
    private void handleCallNotification(RemoteMessage remoteMessage) {
        final CallNotificationData callNotificationData = PushNotificationHelper.parseCallDataNotification(remoteMessage.getData().get("body"));
        if (callNotificationData.isExternal() &&
                !TextUtils.isEmpty(callNotificationData.getUserProvided()) &&
                !TextUtils.isEmpty(callNotificationData.getFrom())) {
            DataStoreManager.putStringSync("key_display_name", callNotificationData.getFrom());
            DataStoreManager.putStringSync("key_user_provided", callNotificationData.getUserProvided());
        }

        if (!SoftphoneWrapper.hasCalls()) {
            SoftphoneWrapper.killSoftphone(true);
        }
    }

    /**
     * Sends the missed-call data with service type "alert", using the same action and extra keys
     * as the chat broadcast.
     */
    private void broadcastChatNotification(final CallNotificationData callNotificationData) {
        Log.w(TAG, "sendBroadcast() " + callNotificationData);
        Intent intent = new Intent("com.ixlalio.umc.push_notification_intent");
        intent.setPackage(getApplication().getPackageName());
        intent.putExtra("com.ixlalio.umc.push_notification_service", "alert");
        intent.putExtra("com.ixlalio.umc.push_notification_extra", callNotificationData);
        sendBroadcast(intent);
    }
}
