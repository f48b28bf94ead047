/*
 * Callback for push notifications; chat pushes carry a PushNotificationChatModel, call pushes
 * carry nothing.
 */
package com.ixlalio.umc.notification;

public interface PushNotificationCallback {
    void onChatPushNotificationReceived(PushNotificationChatModel model);
    void onCallPushNotificationReceived();
}
