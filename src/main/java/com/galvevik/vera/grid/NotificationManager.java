/*
 * Registers this device for call, chat and alert push notifications over the grid's notification
 * channel. On each channel join all three services are subscribed. Call and alert first fetch the
 * Firebase Cloud Messaging registration token, then push a subscribe message carrying it with the
 * android vendor tag, while chat goes to ChatNotificationSettings.reconcile. Unsubscribing pushes
 * one unsubscribe message per request, and every push result from this class's own callbacks is
 * only logged.
 */
package com.galvevik.vera.grid;

import android.util.Log;

import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelStackListener;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.notification.ChatNotificationSettings;
import com.galvevik.vera.grid.notification.INotificationManager;
import com.galvevik.vera.grid.notification.NotificationSubscribeMapper;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class NotificationManager extends GridConnectedManager<Void, Void> implements INotificationManager, ChannelStackListener {

    /**
     * Service names used as the service field of subscribe and unsubscribe messages.
     */
    public static class SERVICE {
        public static final String CALL = "call";
        public static final String CHAT = "chat";
        public static final String ALERT = "alert";
    }

    /**
     * Vendor value passed to the subscribe mapper with the service and the token or user id.
     */
    public static final String VENDOR="android";

    public static final String TAG = NotificationManager.class.getSimpleName();

    @Override
    @Deprecated
    public void subscribe(Void subscriber) {
    }

    @Override
    @Deprecated
    public void unsubscribe(Void subscriber) {
        super.unsubscribe(subscriber);
    }

    @Override
    protected void notifyObservers(Void event, Object... args) {

    }

    @Override
    protected void notifyInternalObservers(Void event, Object... args) {

    }

    @Override
    public void onError(GridError gridError) {
        // Channel errors are only logged; no subscription state is reset.
        Log.e(TAG, "onError: ");
    }

    @Override
    public void onJoin(Envelope responseEnvelope) {
        // Runs on every join, so rejoining the channel resubscribes all three services through the
        // manager the grid returns.
        Log.d(TAG, "onJoin: ");

        Log.v(TAG, "subscribeToService: CALL, onJoin");
        grid.getNotificationManager().subscribeToService(SERVICE.CALL);

        Log.v(TAG, "subscribeToService: CHAT, onJoin");
        grid.getNotificationManager().subscribeToService(SERVICE.CHAT);

        Log.v(TAG, "subscribeToService: Alert, onJoin");
        grid.getNotificationManager().subscribeToService(SERVICE.ALERT);

    }


    @Override
    public void subscribeToService(final String service) {
        Log.d(TAG, "subscribe() called with service = " + service);

        // Chat is delegated to ChatNotificationSettings.reconcile with this manager and skips the
        // token fetch that call and alert need.
        if (SERVICE.CHAT.equals(service)) {
            ChatNotificationSettings.reconcile(this);
            return;
        }

        OnCompleteListener<String> onCompleteListener = new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On a failed token fetch the exception is logged and no subscribe message is
                // pushed.
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get the FCM registration token
                String token = task.getResult();

                subscribeCommand(service, token);
            }
        };

        // The token arrives asynchronously, so the subscribe push happens in the listener after
        // this method has returned.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(onCompleteListener);

    }

    @Override
    public void unsubscribeFromService(String service) {
        Log.d(TAG, "unsubscribe() called with: service = [" + service + "]");
        unsubscribeCommand(service);
    }

    public void sendChatSubscription(boolean subscribe, String userId, PushCallback pushCallback) {
        // Subscribing passes userId where other services pass the push token, while unsubscribing
        // sends only the chat service name; the result goes to the caller's pushCallback.
        grid.getNotificationChannelInternal().push(subscribe ? "subscribe" : "unsubscribe",
                subscribe ? NotificationSubscribeMapper.mapNotificationSubscribe(SERVICE.CHAT, userId, VENDOR) :
                        NotificationSubscribeMapper.mapNotificationUnsubscribe(SERVICE.CHAT), pushCallback);
    }

    private void subscribeCommand(String service, String token) {
        Log.v(TAG, "Command NOTIFICATION: SUBSCRIBE [ START ]");

        // The outcome is only logged, so a rejected subscribe is not retried here.
        PushCallback callback = new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command NOTIFICATION: SUBSCRIBE [ OK ]");
            }

            @Override
            public void onError(GridError gridError) {
                Log.v(TAG, "Command NOTIFICATION: SUBSCRIBE [ FAILURE ]");
                Log.e(TAG, "onError: " + gridError.toString());
            }
        };

        grid.getNotificationChannelInternal().push("subscribe",
                NotificationSubscribeMapper.mapNotificationSubscribe(service, token, VENDOR),
                callback);
    }

    private void unsubscribeCommand(String service) {
        // A null service builds the payload with the no-argument mapper instead of one naming a
        // service.
        JsonNode jsonNode = service == null ? NotificationSubscribeMapper.mapNotificationUnsubscribe() :
                NotificationSubscribeMapper.mapNotificationUnsubscribe(service);

        Log.v(TAG, "Command NOTIFICATION:UNSUBSCRIBE [ START ]");
        grid.getNotificationChannelInternal().push("unsubscribe",
                jsonNode, new PushCallback() {
                    @Override
                    public void onSuccess() {
                        Log.v(TAG, "Command NOTIFICATION:UNSUBSCRIBE [ OK ]");
                    }

                    @Override
                    public void onError(GridError gridError) {
                        Log.v(TAG, "Command NOTIFICATION:UNSUBSCRIBE [ FAILURE ]");
                        Log.e(TAG, "onError: " + gridError.toString());
                    }
                }
        );
    }

}
