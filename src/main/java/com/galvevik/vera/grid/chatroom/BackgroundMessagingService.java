/*
 * Sends one chat message from background work queued through JobIntentService. enqueueSendMessage
 * stores the caller's callback in a static field that every queued job shares, and puts the chat
 * id and text into the intent. onHandleWork sends at once if the Grid connection is up. Otherwise
 * it subscribes an auth listener, reconnects, and blocks on a latch until the send has run or the
 * reconnect fails, then unsubscribes and disconnects again. sendMessage opens the chat and sends
 * the text when the chat opens, reports success when a message with the same text arrives, and
 * closes the chat after one second.
 */
package com.galvevik.vera.grid.chatroom;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import androidx.core.app.JobIntentService;

import com.galvevik.vera.grid.Grid;
import com.galvevik.vera.grid.GridProvider;
import com.galvevik.vera.grid.auth.AuthListener;
import com.galvevik.vera.grid.base.Callback;
import com.galvevik.vera.grid.chat.ChatMessage;
import com.galvevik.vera.grid.error.GridError;

public class BackgroundMessagingService extends JobIntentService {
    static final String TAG = "BackgroundMessagingService";

    /**
     * JobIntentService needs the same id for all work enqueued to this class, and it runs queued
     * sends one after another.
     */
    static final int JOB_ID = 1000;
    static final String JOB_CHAT_ID_PARAM = "chat_id_param";
    static final String JOB_MESSAGE_PARAM = "message_param";
    /**
     * Upper bound for the latch wait in onHandleWork; when it runs out, the caller gets onError.
     */
    static final long RECONNECT_TIMEOUT_SECONDS = 30;
    /**
     * One callback for every queued send: each enqueueSendMessage call replaces it, so results of
     * jobs queued earlier reach the latest caller's callback.
     */
    private static Callback listener;

    /**
     * The callback is stored before the work is queued, so it is in place when onHandleWork runs
     * on the worker thread.
     */
    public static void enqueueSendMessage(Context context, String chatId, String messageText, Callback cb) {
        listener = cb;
        Intent sendIntent = new Intent();
        sendIntent.putExtra(JOB_CHAT_ID_PARAM, chatId);
        sendIntent.putExtra(JOB_MESSAGE_PARAM, messageText);
        enqueueWork(context, BackgroundMessagingService.class, JOB_ID, sendIntent);
    }



    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(TAG, "Executing work: " + intent);
        String chatId = intent.getStringExtra(JOB_CHAT_ID_PARAM);
        String messageText = intent.getStringExtra(JOB_MESSAGE_PARAM);


        // The Grid is obtained with the application context rather than the service context.
        Grid grid = GridProvider.INSTANCE.obtain(getApplicationContext());

        // When connected, the send goes out and the connection is left as it is. Otherwise the
        // connection is reopened only for this send and dropped again afterwards.
        if (grid.getConnectionManager().isConnected()) {
            Log.d(TAG, "has connection go to send ");
            sendMessage(grid, chatId, messageText);
        } else {
            Log.d(TAG, "no connection try to reconnect");
            // A count of one: either onConnected or onError releases the wait below.
            final CountDownLatch reconnectDone = new CountDownLatch(1);
            AuthListener authListener = new AuthListener() {
                @Override
                public void onConnecting() {
                }

                @Override
                public void onConnected() {
                    // The send runs inside the connect callback, so the latch is released only
                    // after sendMessage returns, including its one-second wait.
                    sendMessage(grid, chatId, messageText);
                    reconnectDone.countDown();
                }

                @Override
                public void onDisconnected() {
                }

                @Override
                public void onError(GridError gridError) {
                    reconnectDone.countDown();
                    listener.onError();
                }
            };

            // Subscribing before reconnect means an onConnected fired during the reconnect is not
            // missed.
            grid.getConnectionManager().subscribe(authListener);
            grid.getConnectionManager().reconnect();
            try {
                // Blocks until onConnected has run the send, or the reconnect failed, before the
                // listener is removed and the connection dropped. A reconnect that reports
                // neither within RECONNECT_TIMEOUT_SECONDS is reported as an error.
                if (!reconnectDone.await(RECONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS) && listener != null) {
                    listener.onError();
                }
            } catch (InterruptedException e) {
                // An interruption ends the wait early without reporting an error; the cleanup
                // below still runs.
                Log.d(TAG, "onHandleWork connecting: " + e.getMessage());
            }

            Log.i(TAG, "Completed service after reconnecting @ " + SystemClock.elapsedRealtime());
            // Cleanup runs alike after success, failure, timeout or interruption.
            grid.getConnectionManager().unsubscribe(authListener);
            grid.getConnectionManager().disconnectTemporarily();
        }
    }


    /**
     * Delivery is judged only by comparing texts, so an identical text from any sender counts, and
     * each matching event calls onSuccess again.
     */
    private void sendMessage(Grid grid, String chatId, String messageText) {

        ChatRoomAdapterListener chatRoomListener = new ChatRoomAdapterListener() {
            @Override
            public void onChatOpened(String chatRoomId) {
                Log.d(TAG, "onChatOpened: " + chatRoomId);
                // The send waits for the open confirmation, so the text goes to the chat just
                // opened.
                grid.getChatRoomManager().sendMessage(messageText);
                super.onChatOpened(chatRoomId);
            }

            @Override
            public void onChatMessageAdded(ChatMessage chatMessage) {
                Log.d(TAG, "onChatMessageAdded: ");
                if (chatMessage.getChatMessageData().getText().equals(messageText)) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
                super.onChatMessageAdded(chatMessage);
            }

            @Override
            public void onChatMessageRemoved(ChatMessage chatMessage) {
                Log.d(TAG, "onChatMessageRemoved: ");
                if (chatMessage.getChatMessageData().getText().equals(messageText)) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
                super.onChatMessageRemoved(chatMessage);
            }

            @Override
            public void onChatClosed(String chatRoomId) {
                Log.d(TAG, "onChatClosed: " + chatRoomId);
                super.onChatClosed(chatRoomId);
            }

            @Override
            public void onChatError(GridError gridError) {
                Log.e(TAG, "onChatError: " + gridError.getErrorMessage());
                if (listener != null) {
                    listener.onError();
                }
                super.onChatError(gridError);
            }

            @Override
            public void onError(GridError gridError) {
                Log.e(TAG, "onError: " + gridError.getErrorMessage());
                if (listener != null) {
                    listener.onError();
                }
                super.onError(gridError);
            }
        };
        // Subscribing before openChat means onChatOpened is not missed.
        grid.getChatRoomManager().subscribe(chatRoomListener);

        grid.getChatRoomManager().openChat(chatId);

        try {
            // A fixed one-second window for open, send and echo; events after it are not seen,
            // because the listener is removed below.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Log.d(TAG, "onHandleWork: " + e.getMessage());
        }
        Log.i(TAG, "Completed service @ " + SystemClock.elapsedRealtime());

        // The chat is closed before unsubscribing, so onChatClosed still reaches this listener.
        grid.getChatRoomManager().closeChat(chatId);
        grid.getChatRoomManager().unsubscribe(chatRoomListener);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared when the service is destroyed, so the caller's callback is not held after the
        // work ends.
        listener = null;
    }
}
