/*
 * Turns a chat push message into an in-app broadcast whose title names the chat the message
 * belongs to. handle parses the message and looks for the chat room whose id matches the message's
 * meeting id. It takes the name from the room itself or builds it from the members through the
 * roster. When the chat room list or the roster is not cached, it is requested asynchronously and
 * resolution continues in the callback. Once a room list is available, each path ends in one call
 * to broadcastChatNotification, which sets the title and sends the broadcast.
 */
package com.ixlalio.umc.notification;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.R;
import com.galvevik.vera.grid.BuildConfigGridExtensions;
import com.galvevik.vera.grid.chatroom.ChatRoom;
import com.galvevik.vera.grid.chatroom.ChatRoomProvider;
import com.galvevik.vera.grid.chatroom.client.ChatRoomList;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.roster.RosterProvider;
import com.galvevik.vera.grid.roster.RosterUser;
import com.galvevik.vera.grid.roster.clients.Roster;
import com.ixlalio.umc.helper.FlavorHelper;
import com.ixlalio.umc.utils.Strings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

/**
 * Holds static helpers only; the private constructor prevents instances.
 */
public final class ChatPushHandler {

    private static final String TAG = ChatPushHandler.class.getSimpleName();

    private ChatPushHandler() {

    }

    public static void handle(Context appContext, RemoteMessage remoteMessage) {
        // Do not show chat for smartmobile app
        if (FlavorHelper.INSTANCE.isSmartMobileApp()) {
            return;
        }

        // The application context is kept because the provider callbacks below may run after this
        // call returns and hold on to it.
        Context context = appContext.getApplicationContext();

        final PushNotificationChatModel chatData = PushNotificationHelper.getChatMessageFromPush(context, remoteMessage);

        // A missing cached list and an empty one are treated alike: the list is fetched, so an
        // empty cache never leads straight to the generic title.
        ChatRoomList chats = ChatRoomProvider.INSTANCE.get();
        if (chats == null || chats.getChatRooms().isEmpty()) {
            ChatRoomProvider.INSTANCE.obtain(new DataProviderObtainingCallback<ChatRoomList>() {
                @Override
                public void onSuccess(ChatRoomList data) {
                    Log.w(TAG, "onSuccess(ChatRoomList data)");
                    resolveChatName(context, chatData, data);
                }

                @Override
                public void onError(String message) {
                    Log.w(TAG, "error obtaining chats - " + message);
                    if (BuildConfigGridExtensions.isRelease()) {
                        IllegalStateException exception = new IllegalStateException("error obtaining chats - " + message);
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                }
            });
        } else {
            resolveChatName(context, chatData, chats);
        }
    }

    /**
     * Walks the rooms in order and takes the first whose chat id equals the message's meeting id;
     * Objects.equals also matches two nulls. The return after a match keeps the generic title from
     * being sent, although the named broadcast may arrive later from an async callback.
     */
    private static void resolveChatName(Context context, PushNotificationChatModel chatData, ChatRoomList chatRooms) {
        for (ChatRoom chatRoom : chatRooms.getChatRooms()) {
            // Null entries in the list are skipped rather than dereferenced.
            if (chatRoom != null) {
                if (Objects.equals(chatData.getMeetingId(), chatRoom.getChatId())) {
                    resolveNameForChatType(chatRoom, chatName -> {
                        broadcastChatNotification(context, chatData, chatName);
                    });
                    return;
                }
            }
        }

        // No room matched, so the localized new-message text becomes the title.
        String newMessageTitle = context.getString(R.string.im_new_message);
        broadcastChatNotification(context, chatData, newMessageTitle);
    }

    private static void resolveNameForChatType(ChatRoom chatRoom, ResolveNameCallback resolveNameCallback) {
        if (chatRoom.isDirectChat()) {
            resolveDirectChatName(chatRoom, resolveNameCallback);
        } else {
            resolveGroupChatName(chatRoom, resolveNameCallback);
        }
    }

    /**
     * A direct chat with no members gets a fixed placeholder name without touching the roster. A
     * missing or empty roster is fetched before the name is looked up.
     */
    private static void resolveDirectChatName(ChatRoom chatRoom, ResolveNameCallback resolveNameCallback) {
        if (chatRoom.getMembers().isEmpty()) {
            resolveNameCallback.chatNameResolved("Empty chat");
            return;
        }

        Roster roster = RosterProvider.INSTANCE.get();

        if (roster == null || roster.getUsers().isEmpty()) {
            RosterProvider.INSTANCE.obtain(new DataProviderObtainingCallback<Roster>() {
                @Override
                public void onSuccess(Roster data) {
                    Log.w(TAG, "onSuccess(Roster data)");
                    resolveDirectChatName(chatRoom, data, resolveNameCallback);
                }

                @Override
                public void onError(String message) {
                    Log.w(TAG, "Direct chat - no roster found");
                    // A roster failure still produces a broadcast, with the placeholder text as
                    // its title.
                    resolveNameCallback.chatNameResolved("Direct chat - no roster found");
                }
            });
        } else {
            resolveDirectChatName(chatRoom, roster, resolveNameCallback);
        }

    }

    /**
     * The name comes from the roster user matching the direct chat. When there is no match, a
     * placeholder is used instead of null.
     */
    private static void resolveDirectChatName(ChatRoom chatRoom, Roster roster, ResolveNameCallback resolveNameCallback) {
        RosterUser user = chatRoom.getDirectChatRosterUser(roster);
        resolveNameCallback.chatNameResolved(user == null ? "Direct chat - no member found" : user.getFieldValue(RosterUser.DISPLAY_NAME));
    }

    /**
     * A non-empty stored chat name wins; otherwise the name is built from the members. Only a null
     * roster triggers a fetch here, so an empty cached roster goes straight to
     * constructNameFromMembers, unlike the direct-chat path.
     */
    private static void resolveGroupChatName(ChatRoom chatRoom, ResolveNameCallback resolveNameCallback) {
        if (TextUtils.isEmpty(chatRoom.getChatName())) {
            Roster roster = RosterProvider.INSTANCE.get();
            if (roster == null) {
                RosterProvider.INSTANCE.obtain(new DataProviderObtainingCallback<Roster>() {
                    @Override
                    public void onSuccess(Roster data) {
                        resolveNameCallback.chatNameResolved(chatRoom.constructNameFromMembers(data));
                    }

                    @Override
                    public void onError(String message) {
                        resolveNameCallback.chatNameResolved("Group chat - no members found");
                    }
                });
            } else {
                resolveNameCallback.chatNameResolved(chatRoom.constructNameFromMembers(roster));
            }
        } else {
            resolveNameCallback.chatNameResolved(chatRoom.getChatName());
        }
    }

    /**
     * The title is written into the model before it is put into the intent, so the receiver sees
     * the resolved name. setPackage limits delivery to this app's own package, and the service
     * extra marks the payload as a chat model.
     */
    private static void broadcastChatNotification(Context appContext, PushNotificationChatModel chatData, String chatName) {
        Log.w(TAG, "setMessageTitleAndSendBroadcast() ");

        chatData.setTitle(formatNotificationTitle(chatName));

        Intent intent = new Intent("com.ixlalio.umc.push_notification_intent");
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("com.ixlalio.umc.push_notification_service", "chat");
        intent.putExtra("com.ixlalio.umc.push_notification_extra", chatData);

        appContext.sendBroadcast(intent);
    }

    private static String formatNotificationTitle(String title) {
        return Strings.resolveSwyxFormatDisplayName(title);
    }

    /**
     * Lets the synchronous branches and the callback branches deliver the name the same way; each
     * shown branch calls it once.
     */
    private interface ResolveNameCallback {
        void chatNameResolved(String name);
    }
}
