/*
 * Runs one chat room at a time over a socket channel. Opening the room joins it and runs a
 * two-step start handshake. After that, text, location and media messages can be sent, history is
 * paged in, and files move over HTTP. Outgoing messages are stored in ChatMessageProvider before
 * they are pushed, then stored again as replies arrive, and every change goes to ChatRoomListener
 * subscribers through notifyObservers. The shared channel field and the started and starting flags
 * gate most operations, so openChat must finish before sends or server history work. Connection
 * events and room-list events from the grid can reopen or close the chat.
 */
package com.galvevik.vera.grid;

import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.grid.auth.AuthListener;
import com.galvevik.vera.grid.auth.AuthModel;
import com.galvevik.vera.grid.auth.AuthModelProvider;
import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.impl.chat.ChatRoomChannel;
import com.galvevik.vera.grid.chat.ChatDeleteMessageCallback;
import com.galvevik.vera.grid.chat.ChatFileTransferCallback;
import com.galvevik.vera.grid.chat.ChatMediaDownloadItem;
import com.galvevik.vera.grid.chat.ChatMessage;
import com.galvevik.vera.grid.chat.ChatMessageData;
import com.galvevik.vera.grid.chat.ChatMessageStatus;
import com.galvevik.vera.grid.chat.ChatRoomChannelListener;
import com.galvevik.vera.grid.chat.FetchHistoryCallback;
import com.galvevik.vera.grid.chat.client.ChatMessageProvider;
import com.galvevik.vera.grid.chat.client.ChatMessageSyncResult;
import com.galvevik.vera.grid.chatroom.ChatListenerAdapter;
import com.galvevik.vera.grid.chatroom.ChatRoom;
import com.galvevik.vera.grid.chatroom.ChatRoomJoinCallback;
import com.galvevik.vera.grid.chatroom.ChatRoomListener;
import com.galvevik.vera.grid.chatroom.IChatRoomManager;
import com.galvevik.vera.grid.configuration.Configuration;
import com.galvevik.vera.grid.configuration.Endpoint;
import com.galvevik.vera.grid.drive.DriveLinkCallback;
import com.galvevik.vera.grid.drive.DriveLinkParams;
import com.galvevik.vera.grid.drive.DriveLinkParamsMapper;
import com.galvevik.vera.grid.drive.DriveLinkResponse;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.helper.FileStorageHelper;
import com.galvevik.vera.grid.helper.TimeConversionHelper;
import com.galvevik.vera.grid.mapper.ChatHistoryMapper;
import com.galvevik.vera.grid.mapper.ChatMapper;
import com.galvevik.vera.grid.mapper.ChatMessageMapper;
import com.galvevik.vera.grid.model.chat.ChatRoomJoinPayload;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.OkHttpClientProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import org.apache.commons.io.FileUtils;

/**
 * The type arguments tie the base manager's subscriber lists to ChatRoomListener and its events to
 * ChatRoomEvent, which both notify methods switch on.
 */
public class ChatRoomManager extends GridConnectedManager<ChatRoomListener, ChatRoomManager.ChatRoomEvent> implements IChatRoomManager {

    /**
     * Each event maps to one ChatRoomListener callback, and data[0] must match the cast in that
     * branch: a String chat id for OPENED and CLOSED, a GridError for the two error events, and a
     * ChatMessage or a message list otherwise. CHAT_SET_SEEN and the two upload events carry no
     * data.
     */
    enum ChatRoomEvent {
        CHAT_ERROR,
        CHAT_OPENED,
        CHAT_CLOSED,
        CHAT_MESSAGE_ADDED,
        CHAT_MESSAGE_UPDATED,
        CHAT_MESSAGE_REMOVED,
        CHAT_MESSAGE_STATUS_UPDATED,
        CHAT_HISTORY,
        CHAT_HISTORY_OLDER,
        CHAT_SET_SEEN,
        CHAT_MEDIA_UPLOADING_START,
        CHAT_MEDIA_UPLOADING_END,
        ERROR
    }

    /**
     * Read size for both upload and download streaming: 2 * 1024 = 2048 bytes per read, so
     * progress is reported once per 2048-byte chunk.
     */
    private static final int CHUNK_SIZE = 2 * 1024;
    /**
     * Page size for history: server requests ask for up to this many messages, and observers
     * receive at most this many messages taken from the local store.
     */
    public static final int CHAT_HISTORY_LIMIT = 20;
    /**
     * The check uses a strict greater-than. A file of exactly 50,000,000 bytes passes, while one
     * of 50,000,001 bytes is rejected before any upload link is requested.
     */
    public static final int MAX_FILE_SIZE_IN_BYTES = 50000000; //50MB
    /**
     * Becomes true only after both chat:start and file:start succeed. While it is false, sends,
     * edits, deletes and server history requests refuse to run. The queued close task clears it.
     */
    private final AtomicBoolean isChatStarted = new AtomicBoolean(false);
    /**
     * True from the moment a join is attempted until file:start replies or a failure clears it.
     * Media senders poll it, so a send made while the room is opening waits instead of failing at
     * once.
     */
    private final AtomicBoolean isChatStarting = new AtomicBoolean(false);
    private final Gson gson = new Gson();
    private final String tag = getClass().getSimpleName();
    /**
     * A single worker that runs sends, history loads and download enqueues in call order. For
     * example, two sendMessage calls are pushed in the order they were made.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A separate worker for close tasks, so a close never queues behind a send that is sitting in
     * a 500 ms polling loop on the main executor.
     */
    private final ExecutorService closeExecutor = Executors.newSingleThreadExecutor();
    /**
     * The head is the item that is downloading right now. Later items wait until
     * removeDownloadQueueItem drops the head and starts the next one.
     */
    private final Queue<ChatMediaDownloadItem> mediaDownloadItemQueue = new ConcurrentLinkedQueue<>();

    /**
     * The open room's channel, or null when no chat is open. Its chat id decides whether openChat
     * and closeChat act. openChat and the close task replace it while holding the instance lock.
     */
    private ChatRoomChannel chatRoomChannel;
    private final SocketProvider socketProvider;

    /**
     * Receives envelopes that the server pushes on the channel. A null envelope is dropped before
     * any mapping.
     */
    private ChatRoomChannelListener chatRoomChannelListener = new ChatRoomChannelListener() {
        @Override
        public void onChatMessage(Envelope envelope) {
            Log.d(tag, "onChatMessage() called with: envelope = [" + envelope + "]");
            if(envelope == null){
                return;
            }
            handleChatMessage(envelope);
        }

        @Override
        public void onChatMessageStatus(Envelope envelope) {
            Log.d(tag, "onChatMessageStatus() called with: envelope = [" + envelope + "]");
            if(envelope == null){
                return;
            }
            handleChatMessageStatus(envelope);
        }
    };

    /**
     * Watches the grid's room list. When any deleted room matches the open channel's chat id, the
     * chat is closed. Added rooms are ignored.
     */
    private final ChatListenerAdapter chatListener = new ChatListenerAdapter() {
        @Override
        public void onChatDelete(ChatRoom... chat) {
            Log.d(tag, "onChatDelete() called");
            if (chatRoomChannel == null) {
                Log.d(tag, "onChatDelete() called chat channel is null.");
                return;
            }
            for (ChatRoom chatRoom : chat) {
                // Objects.equals lets a deleted room with a null id be compared without throwing.
                if (Objects.equals(chatRoom.getChatId(), chatRoomChannel.getChatId())){
                    Log.d(tag, "onChatDelete() called closing chat with id: [ " + chatRoomChannel.getChatId() + " ]");
                    closeChat(chatRoomChannel.getChatId());
                }
            }
        }

        @Override
        public void onChatAdd(ChatRoom... chat) {
        }
    };

    /**
     * Follows the socket connection. A reconnect rejoins the open room. A disconnect or an error
     * reports CHAT_CLOSED but keeps the channel reference.
     */
    private AuthListener authListener = new AuthListener() {
        @Override
        public void onConnecting() {
        }

        @Override
        public void onConnected() {
            Log.d(tag, "onConnected() called");
            // The channel survives disconnects, so its chat id tells this listener which room to
            // rejoin. Clearing the field first leaves no stale channel in place. openChat then
            // builds a fresh channel and runs join, chat:start and file:start again for the same
            // id.
            if (chatRoomChannel != null) {
                String chatId = chatRoomChannel.getChatId();
                chatRoomChannel = null;
                openChat(chatId);
            }
        }

        @Override
        public void onDisconnected() {
            Log.d(tag, "onDisconnected() called");
            // Set the chat connection state to `CHAT_CLOSED`
            setChatConnectionState(ChatRoomEvent.CHAT_CLOSED);
            // Notify the observers only if this channel is registered
            if (chatRoomChannel != null) {
                // The chat id is reported, but the field stays set, so onConnected can rejoin this
                // room when the connection returns. isChatStarted is not reset here.
                notifyObservers(ChatRoomEvent.CHAT_CLOSED, chatRoomChannel.getChatId());
            }
        }


        @Override
        public void onError(GridError error) {
            Log.d(tag, "onError() called with: error = [" + error + "]");
            // Set the chat connection state to `CHAT_CLOSED`
            setChatConnectionState(ChatRoomEvent.CHAT_CLOSED);
            // Notify the observers only if this channel is registered
            if (chatRoomChannel != null) {
                // As in onDisconnected, the channel is kept, so a later onConnected reopens the
                // same chat.
                notifyObservers(ChatRoomEvent.CHAT_CLOSED, chatRoomChannel.getChatId());
            }
        }
    };

    /**
     * Package-private. Every ChatRoomChannel this manager creates receives this socket provider.
     */
    ChatRoomManager(SocketProvider socketProvider) {
        this.socketProvider = socketProvider;
    }

    @Override
    public void registerGridController(Grid gridController) throws GeneralSecurityException {
        // The superclass call comes first because the next two lines read grid. After that,
        // reconnects and room deletions are routed to this manager's listeners.
        super.registerGridController(gridController);
        grid.getConnectionManagerInternal().subscribeInternal(authListener);
        grid.getChatManagerInternal().subscribeInternal(chatListener);
    }

    @Override
    public synchronized void openChat(final String chatId) {
        // Only one room may be open at a time. Asking for a different id while a room is open
        // fails with a client error. Asking for the same id, or for any id when no room is open,
        // falls through and replaces the channel.
        if (chatRoomChannel != null && !chatRoomChannel.getChatId().equals(chatId)) {
            notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11311"));
            return;
        }
        chatRoomChannel = new ChatRoomChannel(chatId, socketProvider);
        // Routes this channel's pushed messages and status envelopes to handleChatMessage and
        // handleChatMessageStatus.
        chatRoomChannel.subscribeInternal(chatRoomChannelListener);

        if (grid.getConnectionManager().getConnectionState() != ConnectionManager.ConnState.CONNECTED) {
            // Not connected: getChatHistory finds isChatStarted false and publishes the last
            // CHAT_HISTORY_LIMIT messages from the local store without contacting the server.
            getChatHistory();//load the history from the DB

        } else {
            // Set before the join, so any media sender called during the handshake waits in its
            // polling loop.
            isChatStarting.set(true);
            chatRoomChannel.join(new ChatRoomJoinCallback() {
                @Override
                public void onSuccess(ChatRoomJoinPayload payload) {
                    Log.v(tag, "Command JOIN [ OK ]: " + payload.getMeetingId());

                    // The join reply must echo the requested id. A reply for another room closes
                    // the chat and reports an error instead of starting it.
                    if (payload.getMeetingId().equals(chatId)) {
                        // Saves the member id so that generateChatMessage stamps it on outgoing
                        // messages.
                        updateActiveUserId(payload.getMemberId());
                        ChatRoomManager.this.startChat(new PushCallback() {
                            @Override
                            public void onSuccess() {
                                Log.v(tag, "Command FILE:START [ START ]");
                                // Second handshake step, sent only after chat:start succeeds. Its
                                // payload is an empty JSON object rather than null.
                                chatRoomChannel.push("file:start", new ObjectMapper().createObjectNode(), new PushCallback() {
                                    @Override
                                    public void onSuccess() {
                                        Log.v(tag, "Command FILE:START [ OK ]");
                                        // isChatStarted is set before isChatStarting is cleared. A
                                        // polling sender leaves its loop when starting turns false
                                        // and then checks started. Done in the other order, the
                                        // sender could see both flags false and report a
                                        // not-started error.
                                        isChatStarted.set(true);
                                        isChatStarting.set(false);
                                        setChatConnectionState(ChatRoomEvent.CHAT_OPENED);
                                        notifyObservers(ChatRoomEvent.CHAT_OPENED, payload.getMeetingId());
                                        // History is loaded only at this point, because
                                        // getChatMessages refuses server requests until
                                        // isChatStarted is true.
                                        getChatHistory();
                                    }

                                    @Override
                                    public void onError(GridError error) {
                                        Log.v(tag, "Command FILE:START [ FAILURE ]");
                                        Log.e(tag, "onError: " + error.toString());
                                        closeChat(chatId);
                                        // Clearing the flag ends the media senders' wait loops.
                                        // They then report an error, because isChatStarted is
                                        // still false.
                                        isChatStarting.set(false);
                                        notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(error.getErrorType(), "11500"));
                                    }
                                });
                            }

                            @Override
                            public void onError(GridError error) {
                                Log.e(tag, "onError: " + error.toString());
                                // On this path isChatStarting is left to the queued close task,
                                // which clears it if this channel is still the current one.
                                closeChat(chatId);
                                notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(error.getErrorType(), "11500"));
                            }
                        });
                    } else {
                        closeChat(chatId);
                        notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11500"));
                    }
                }

                @Override
                public void onError(GridError error) {
                    Log.e(tag, "onError: " + error.toString());
                    // The join failed. The queued close task resets isChatStarting, provided no
                    // newer channel has replaced this one.
                    closeChat(chatId);
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(error.getErrorType(), "11500"));
                }
            });
        }
    }

    /**
     * Writes the member id from the join reply into the active auth model and saves it. An empty
     * id or a missing model is only logged. A GeneralSecurityException from saving is logged and
     * not rethrown, so opening continues in every case.
     */
    private void updateActiveUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            Log.w(tag, "Room join payload has no member_id");
            return;
        }

        final AuthModel activeAuthModel = AuthModelProvider.INSTANCE.getActiveModel();
        if (activeAuthModel == null) {
            Log.w(tag, "Cannot save room member_id: active auth model is missing");
            return;
        }

        try {
            activeAuthModel.setUserId(userId);
            AuthModelProvider.INSTANCE.updateModel(activeAuthModel);
        } catch (GeneralSecurityException exception) {
            Log.e(tag, "Cannot save room member_id", exception);
        }
    }

    /**
     * First handshake step: sends chat:start with a null payload and forwards the reply to the
     * caller's callback. If no channel is open, it fails through the callback at once instead of
     * pushing.
     */
    private void startChat(final PushCallback callback) {
        if (chatRoomChannel == null) {
            Log.w(tag, "startChat: chat room channel is null");
            callback.onError(ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11500"));
            return;
        }
        Log.v(tag, "Command CHAT:START [ START ]");
        chatRoomChannel.push("chat:start", null, new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(tag, "Command CHAT:START [ OK ]");
                callback.onSuccess();
            }

            @Override
            public void onError(GridError error) {
                Log.v(tag, "Command CHAT:START [ FAILURE ]");
                Log.e(tag, "onError: " + error.toString());
                callback.onError(error);
            }
        });
    }

    @Override
    public synchronized void closeChat(String chatId) {
        clearDownloadQueue();
        if (chatRoomChannel == null) {
            Log.w(tag, "closeChat: chat room channel is null");
            return;
        }
        // A chat id that does not match changes nothing beyond the queue trim above.
        if (chatRoomChannel.getChatId().equals(chatId)) {
            chatRoomChannel.unsubscribe(chatRoomChannelListener);
            // The lambda acts on the channel captured here, when it is queued, so a channel opened
            // later is not touched.
            // The listener is removed synchronously just above, so incoming envelopes stop at
            // once.
            final ChatRoomChannel channel = chatRoomChannel;
            // Runs on closeExecutor, so the caller only queues the work and returns without
            // waiting for the pushes.
            closeExecutor.execute(() -> {
                Log.v(tag, "Command CHAT:STOP [ START ]");
                channel.push("chat:stop", null, new PushCallback() {
                    @Override
                    public void onSuccess() {
                        Log.v(tag, "Command CHAT:STOP [ OK ]");
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.v(tag, "Command CHAT:STOP [ FAILURE ]");
                        Log.e(tag, "onError: " + error.toString());
                    }
                });
                Log.v(tag, "Command CHAT:PHX_LEAVE [ START ]");
                channel.push("phx_leave", null, new PushCallback() {
                    @Override
                    public void onSuccess() {
                        Log.v(tag, "Command CHAT:PHX_LEAVE [ OK ]");
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.v(tag, "Command CHAT:PHX_LEAVE [ FAILURE ]");
                        Log.e(tag, "onError: " + error.toString());
                    }
                });
                // The shared state is reset only if the captured channel is still the current
                // one. The channel is closed right after the two pushes are issued, without
                // waiting for their replies.
                channel.close();
                // Takes the same lock as openChat, so this older task never clears a channel that
                // was opened in the meantime.
                synchronized (ChatRoomManager.this) {
                    if (chatRoomChannel == channel) {
                        chatRoomChannel = null;
                        isChatStarted.set(false);
                        isChatStarting.set(false);
                        // The message cache is cleared only together with the channel, so a newer
                        // chat's cache is left alone.
                        ChatMessageProvider.INSTANCE.clearCache();
                    }
                }
            });
            // Reported synchronously, so listeners can see CHAT_CLOSED before the server has
            // answered chat:stop.
            setChatConnectionState(ChatRoomEvent.CHAT_CLOSED);
            notifyObservers(ChatRoomEvent.CHAT_CLOSED, chatId);
        }
    }

    @Override
    public void sendMessage(final String text) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked inside the task rather than at call time, so a chat closed between the
                // call and the run is still caught.
                if (chatRoomChannel == null) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
                    return;
                }
                if (!isChatStarted.get()) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                    return;
                }

                ChatMessageData chatMessageData = new ChatMessageData();
                chatMessageData.setText(text);

                ChatMessage msg;
                try {
                    // A failure here is reported with the same code as the not-started case.
                    msg = generateChatMessage(chatMessageData, "text");
                } catch (GeneralSecurityException e) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                    return;
                }

                CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                messageList.add(msg);
                // Stored before the push, so the added event refers to a message the provider
                // already holds.
                ChatMessageProvider.INSTANCE.syncChatMessages(messageList);

                notifyObservers(ChatRoomEvent.CHAT_MESSAGE_ADDED, msg);

                chatRoomChannel.push("chat:send", ChatMessageMapper.mapMessageToJson(msg), new PushCallback() {
                    @Override
                    public void onSuccess() {
                        // The same msg instance is changed and stored again, so the provider gets
                        // the very object that observers already hold.
                        msg.setStatus(ChatMessage.Status.SENT);
                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                        messageList.add(msg);
                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, msg);
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.e(tag, "onError: " + error.toString());
                        msg.setStatus(ChatMessage.Status.ERROR);
                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                        messageList.add(msg);
                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, msg);
                    }
                });
            }
        });
    }

    @Override
    public void sendEditedMessage(final ChatMessage chatMessage, String newText) {
        if (chatRoomChannel == null) {
            notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
            return;
        }
        if (!isChatStarted.get()) {
            notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
            return;
        }
        chatMessage.getChatMessageData().setText(newText);

        // Messages without a flags list get a thread-safe list, so the add below always has a list
        // to work on.
        if (chatMessage.getFlags() == null) {
            chatMessage.setFlags(new CopyOnWriteArrayList<>());
        }

        chatMessage.getFlags().add("edited");

        chatMessage.setStatus(ChatMessage.Status.SENDING);

        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, chatMessage);

        // The payload is built by ChatMessageMapper from the edited message plus newText.
        chatRoomChannel.push("chat:edit", ChatMessageMapper.mapEditMessageToJson(chatMessage, newText), new PushCallback() {
            @Override
            public void onSuccess() {
                chatMessage.setStatus(ChatMessage.Status.SENT);
                notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, chatMessage);
            }

            @Override
            public void onError(GridError error) {
                Log.e(tag, "onError: " + error.toString());
                chatMessage.setStatus(ChatMessage.Status.ERROR);
                notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, chatMessage);
            }
        });
    }


    @Override
    public void sendLocationMessage(final double longitude, final double latitude, final float zoom, final String address) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (chatRoomChannel == null) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
                    return;
                }
                if (!isChatStarted.get()) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                    return;
                }

                ChatMessageData chatMessageData = new ChatMessageData();

                chatMessageData.setLongitude(longitude);
                chatMessageData.setLatitude(latitude);
                chatMessageData.setZoom(zoom);
                chatMessageData.setText(address);

                ChatMessage chatMessage;
                try {
                    chatMessage = generateChatMessage(chatMessageData, "location");
                } catch (GeneralSecurityException e) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                    return;
                }

                CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                messageList.add(chatMessage);
                ChatMessageProvider.INSTANCE.syncChatMessages(messageList);

                notifyObservers(ChatRoomEvent.CHAT_MESSAGE_ADDED, chatMessage);

                chatRoomChannel.push("chat:send", ChatMessageMapper.mapMessageToJson(chatMessage), new PushCallback() {
                    @Override
                    public void onSuccess() {
                        chatMessage.setStatus(ChatMessage.Status.SENT);
                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                        messageList.add(chatMessage);
                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, chatMessage);
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.e(tag, "onError: " + error.toString());
                        chatMessage.setStatus(ChatMessage.Status.ERROR);
                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                        messageList.add(chatMessage);
                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, chatMessage);
                    }
                });
            }
        });
    }

    @Override
    public void sendImageMessage(final String fileUrl, final String text, final ChatFileTransferCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (isChatStarting.get()) {
                    // wait() needs the monitor of the object it is called on. Here "this" is the
                    // Runnable, so the block polls every 500 ms instead of being woken by
                    // openChat. Each pass reads both flags again.
                    synchronized (this) {
                        // Stop waiting once a failed start clears the starting flag
                        while (isChatStarting.get() && !isChatStarted.get()) {
                            Log.i(tag, "sendImageMessage Chat not started -> wait");
                            try {
                                wait(500);
                            } catch (InterruptedException e) {
                                // An interrupt is only printed, and the loop goes on polling.
                                e.printStackTrace();
                            }
                        }
                    }
                }

                Log.i(tag, "Chat started -> sendImageMessage");

                // Reached either directly or after the wait. A start that failed leaves
                // isChatStarted false, so the sender stops here with an error.
                if (chatRoomChannel == null) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
                    return;
                }
                if (!isChatStarted.get()) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                    return;
                }

                // The file must have a supported MIME type and fit under MAX_FILE_SIZE_IN_BYTES
                // before an upload link is requested.
                final FileStorageHelper fileStorageHelper = grid.getFileStorageHelperInternal();
                final String mimeType = fileStorageHelper.getMimeType(fileUrl);
                if (mimeType == null || !fileStorageHelper.getSupportedMimeTypes().contains(mimeType)) {
                    notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11314"));
                    return;
                }

                long fileSize = fileStorageHelper.getFileSize(fileUrl);
                if (fileSize > MAX_FILE_SIZE_IN_BYTES) {
                    notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11315"));
                    return;
                }

                // The message is built only after the link arrives, because its file service id
                // comes from the link response.
                getUploadLink(new DriveLinkCallback() {
                    @Override
                    public void onSuccess(DriveLinkResponse drive_link) {
                        final ChatMessageData chatMessageData = new ChatMessageData();

                        // The size is read again here, after the limit check made before the link
                        // request.
                        long fileSize = fileStorageHelper.getFileSize(fileUrl);

                        chatMessageData.setText(text);
                        chatMessageData.setFileServiceId(drive_link.getId());
                        chatMessageData.setSize(fileSize);
                        chatMessageData.setType(mimeType);

                        final ChatMessage msg;
                        try {
                            msg = generateChatMessage(chatMessageData, "image");
                        } catch (GeneralSecurityException e) {
                            Log.e(tag, e.getMessage(), e);
                            notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11314"));
                            return;
                        }

                        // The state stays UPLOADING until chat:send replies. The failure paths
                        // below set the status to ERROR but do not change this state.
                        msg.setState(ChatMessage.State.UPLOADING);


                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                        messageList.add(msg);
                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);

                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_ADDED, msg);
                        // Carries no payload, so notifyObservers reads nothing from data for this
                        // event.
                        notifyObservers(ChatRoomEvent.CHAT_MEDIA_UPLOADING_START);

                        // Copy file to internal storage
                        File inFile = new File(fileUrl);
                        // The local name is built from the service id and MIME type.
                        // associateFile, getFile and startDownloading use the same inputs, so the
                        // sender's own copy is later found as already downloaded.
                        String filename = fileStorageHelper.createFileName(chatMessageData.getFileServiceId(), chatMessageData.getType());
                        try {
                            // The whole file is read into memory for the copy. Under the
                            // 50,000,000-byte limit, that is up to about 50 MB per send.
                            fileStorageHelper.createFile(filename, FileUtils.readFileToByteArray(inFile));
                        } catch (IOException e) {
                            Log.e(tag, "failed to copy file to local storage", e);
                            msg.setStatus(ChatMessage.Status.ERROR);
                            messageList = new CopyOnWriteArrayList<>();
                            messageList.add(msg);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                            callback.onError(msg, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            return;
                        }

                        final File file = fileStorageHelper.getFile(filename);
                        RequestBody requestBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", file.getName(), uploadRequestBody(msg, MediaType.parse(mimeType), file, callback))
                                .build();
                        Request request = new Request.Builder()
                                .url(drive_link.generateLink())
                                .post(requestBody)
                                .build();

                        Endpoint endpoint;
                        Configuration gridConfiguration = GridProvider.INSTANCE.getConfiguration();
                        if (gridConfiguration == null) {
                            Log.e(tag, "No Grid configuration available");
                            msg.setStatus(ChatMessage.Status.ERROR);
                            messageList = new CopyOnWriteArrayList<>();
                            messageList.add(msg);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                            callback.onError(msg, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            return;
                        } else {
                            endpoint = gridConfiguration.getMainEndpoint();
                        }

                        // enqueue runs the call on OkHttp's own threads, so the callbacks below
                        // run outside the executor.
                        OkHttpClientProvider.INSTANCE.obtain(endpoint).newCall(request).enqueue(new Callback() {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.d(tag, "onFailure() called with: call = [" + call + "], e = [" + e.getLocalizedMessage() + "]");
                                msg.setStatus(ChatMessage.Status.ERROR);
                                CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                                messageList.add(msg);
                                ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                                callback.onError(msg, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                ResponseBody responseBody = response.body();
                                // The body is read fully into a string for the log line. A null
                                // body is logged as empty text.
                                String responseContent = responseBody != null ? responseBody.string() : "";
                                Log.d(tag, "onResponse() called with: call = [" + call.request().url().toString() + "], response = [" + response.code() + " : " + responseContent + "]");
                                if (callback != null) {
                                    // Only status 200 counts as success. Any other code, other 2xx
                                    // codes included, marks the message ERROR.
                                    if (response.code() == 200) {
                                        // The transfer callback learns of success as soon as the
                                        // HTTP upload finishes, before the file is registered and
                                        // the message is sent.
                                        callback.onSuccess(msg, chatMessageData.getFileServiceId(), file);
                                        // file:add registers the uploaded id in the room before
                                        // chat:send carries the message that refers to it.
                                        addFile(chatMessageData.getFileServiceId(), new PushCallback() {
                                            @Override
                                            public void onSuccess() {
                                                // Reads the channel field when the reply arrives,
                                                // not the channel that was current when the upload
                                                // began.
                                                chatRoomChannel.push("chat:send", ChatMessageMapper.mapMessageToJson(msg), new PushCallback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        msg.setStatus(ChatMessage.Status.SENT);
                                                        msg.setState(ChatMessage.State.COMPLETE);
                                                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                                                        messageList.add(msg);
                                                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                                                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, msg);
                                                        notifyObservers(ChatRoomEvent.CHAT_MEDIA_UPLOADING_END);
                                                    }

                                                    @Override
                                                    public void onError(GridError error) {
                                                        Log.e(tag, "onError: " + error.toString());
                                                        msg.setStatus(ChatMessage.Status.ERROR);
                                                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                                                        messageList.add(msg);
                                                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                                                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, msg);
                                                        notifyObservers(ChatRoomEvent.CHAT_MEDIA_UPLOADING_END);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(GridError error) {
                                                callback.onError(msg, ErrorBuilder.build(error.getErrorType(), "11300"));
                                            }
                                        });
                                    } else {
                                        msg.setStatus(ChatMessage.Status.ERROR);
                                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                                        messageList.add(msg);
                                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                                        callback.onError(msg, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11300"));
                                    }
                                }

                                // Releases the response once handling is done. This also happens
                                // when callback is null.
                                response.body().close();
                            }
                        });
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.e(tag, "onError: " + error.toString());
                        // No message exists yet at this point, so a link failure is reported only
                        // as an ERROR event and not through the transfer callback.
                        notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(error.getErrorType(), "11300"));
                    }
                });
            }
        });
    }

    /**
     * Maps a history reply and reverses it in place, returning the same list instance. For
     * example, a reply mapped as [m3, m2, m1] comes back as [m1, m2, m3]. An empty reply is
     * returned unchanged.
     */
    private CopyOnWriteArrayList<ChatMessage> unwrapChatMessageEnvelope(Envelope envelope) {
        CopyOnWriteArrayList<ChatMessage> messageHistory = ChatMessageMapper.mapChatHistory(envelope);
        if (messageHistory.isEmpty()) {
            return messageHistory;
        }

        // Reverse the received order so that the most recent item is at the end of the list
        LinkedList<ChatMessage> messageInCorrectTimeLine = new LinkedList<>(messageHistory);
        Collections.reverse(messageInCorrectTimeLine);

        messageHistory.clear();
        messageHistory.addAll(messageInCorrectTimeLine);

        return messageHistory;
    }

    /**
     * Sets each message's room id to the open channel's chat id, deleted messages included. It
     * then checks for local files only on messages that are not deleted. The messages passed in by
     * getLastMessages are the provider's own objects, so these changes show in the store.
     */
    private void associateFiles(List<ChatMessage> historyList) {
        for (ChatMessage chatMessage : historyList) {
            chatMessage.setRoomId(chatRoomChannel.getChatId()); // Update roomId to local ID.

            if (chatMessage.isDeleted()) continue;

            associateFile(chatMessage);
        }
    }

    /**
     * Marks a multimedia message COMPLETE when its file is already in app storage. It tries the
     * stored filename first, with any path removed, and then the name built from service id and
     * type. If neither file exists, the state is left as it was. Messages that are not multimedia
     * are not touched.
     */
    private void associateFile(ChatMessage chatMessage) {
        if (!chatMessage.isMultimediaMessage()) {
            return;
        }

        final ChatMessageData chatMessageData = chatMessage.getChatMessageData();
        final FileStorageHelper fileStorageHelper = grid.getFileStorageHelperInternal();
        final String storedFilename = baseFileName(chatMessageData.getFilename());
        if (!TextUtils.isEmpty(storedFilename) && fileStorageHelper.fileExists(storedFilename)) {
            chatMessage.setState(ChatMessage.State.COMPLETE);
            return;
        }

        String filename = fileStorageHelper.createFileName(chatMessageData.getFileServiceId(), chatMessageData.getType());
        if (fileStorageHelper.fileExists(filename)) {
            chatMessage.setState(ChatMessage.State.COMPLETE);
        }
    }

    @Override
    public void getChatHistory() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // fetchMessagesFromDb asks the provider to load lazily before any branch reads the
                // store. It returns false only for an empty chat id.
                if (chatRoomChannel == null || !fetchMessagesFromDb(chatRoomChannel.getChatId())) return;

                if (!isChatStarted.get()) {
                    notifyObservers(ChatRoomEvent.CHAT_HISTORY, getLastMessages());
                    return;
                }

                CopyOnWriteArrayList<ChatMessage> chatMessages = ChatMessageProvider.INSTANCE.getChatMessages();
                // The scan runs from the end, so the anchor is the last stored message that has a
                // server id. Messages that exist only locally, with no server id yet, are passed
                // over.
                String anchorMessageId = findLatestServerMessageId(chatMessages);
                if (!TextUtils.isEmpty(anchorMessageId)) {

                    getChatMessagesRecursively(CHAT_HISTORY_LIMIT, anchorMessageId, new CopyOnWriteArrayList<>(), new FetchHistoryCallback() {
                        @Override
                        public void onSuccess(final CopyOnWriteArrayList<ChatMessage> list) {
                            // Tops the result up to a full page. If the recursion returned 8
                            // messages, diff is 20 - 8 = 12, and 12 more are fetched, anchored on
                            // the first returned message and excluding it. If it returned 20 or
                            // more, diff is zero or negative and the list is stored as it is.
                            int diff = CHAT_HISTORY_LIMIT - list.size();
                            // With an empty list the anchor is null, so the top-up request carries
                            // no anchor.
                            String firstElementMessageId = list.size() > 0 ? list.get(0).getServerId() : null;

                            if (diff > 0) {
                                getChatMessages(diff, firstElementMessageId, false, new FetchHistoryCallback() {
                                    @Override
                                    public void onSuccess(CopyOnWriteArrayList<ChatMessage> moreChatMessages) {
                                        CopyOnWriteArrayList<ChatMessage> copyOnWriteArrayList = new CopyOnWriteArrayList<>();
                                        copyOnWriteArrayList.addAll(moreChatMessages);
                                        // The top-up page is placed ahead of the recursive result
                                        // in the list handed to the provider.
                                        copyOnWriteArrayList.addAll(list);

                                        ChatMessageProvider.INSTANCE.syncChatMessages(copyOnWriteArrayList);
                                        notifyObservers(ChatRoomEvent.CHAT_HISTORY, getLastMessages());
                                    }

                                    @Override
                                    public void onError(GridError error) {
                                        notifyObservers(ChatRoomEvent.ERROR, error);
                                    }
                                });
                            } else {
                                ChatMessageProvider.INSTANCE.syncChatMessages(list);
                                notifyObservers(ChatRoomEvent.CHAT_HISTORY, getLastMessages());
                            }
                        }

                        @Override
                        public void onError(GridError error) {
                            notifyObservers(ChatRoomEvent.ERROR, error);
                        }
                    });
                } else {
                    FetchHistoryCallback fetchHistoryCallback = new FetchHistoryCallback() {
                        @Override
                        public void onSuccess(CopyOnWriteArrayList<ChatMessage> list) {
                            ChatMessageProvider.INSTANCE.syncChatMessages(list);
                            notifyObservers(ChatRoomEvent.CHAT_HISTORY, getLastMessages());
                        }

                        @Override
                        public void onError(GridError error) {
                            notifyObservers(ChatRoomEvent.ERROR, error);
                        }
                    };

                    // No stored server id: one page of CHAT_HISTORY_LIMIT is requested with no
                    // anchor.
                    getChatMessages(ChatRoomManager.CHAT_HISTORY_LIMIT, null, false, fetchHistoryCallback);
                }
            }
        });
    }

    /**
     * Returns up to CHAT_HISTORY_LIMIT stored messages that sit just before the message with the
     * given local id, leaving that message out. Example: at index 30, subList(10, 30) gives 20
     * messages. At index 5, subList(0, 5) gives 5. If the id is not found, both indexes become 0
     * and the list is empty.
     */
    private CopyOnWriteArrayList<ChatMessage> getLastMessages(final String oldestMessageId) {
        CopyOnWriteArrayList<ChatMessage> chatMessages = ChatMessageProvider.INSTANCE.getChatMessages();
        // A probe object that carries only the local id. indexOf matches it through
        // ChatMessage.equals, so the lookup finds a message only as far as equality rests on that
        // id.
        ChatMessage dao = new ChatMessage();
        dao.setLocalId(oldestMessageId);

        int lastIndex = chatMessages.indexOf(dao);
        int firstIndex = lastIndex - CHAT_HISTORY_LIMIT;
        if (firstIndex < 0) {
            firstIndex = 0;
        }
        if (lastIndex < 0) {
            lastIndex = 0;
        }

        List<ChatMessage> chatMessageList = chatMessages.subList(firstIndex, lastIndex);
        associateFiles(chatMessageList);

        // A CopyOnWriteArrayList subList is a view that fails once the backing list changes, so
        // the result is copied before observers receive it.
        return new CopyOnWriteArrayList<>(chatMessageList);
    }

    /**
     * The latest CHAT_HISTORY_LIMIT stored messages. Example: with 45 stored, subList(25, 45)
     * returns the last 20. With 7 stored, subList(0, 7) returns all of them. An empty store gives
     * an empty list.
     */
    private CopyOnWriteArrayList<ChatMessage> getLastMessages() {
        CopyOnWriteArrayList<ChatMessage> chatMessages = ChatMessageProvider.INSTANCE.getChatMessages();
        List<ChatMessage> chatMessageList = chatMessages.subList(Math.max(0, chatMessages.size() - ChatRoomManager.CHAT_HISTORY_LIMIT), chatMessages.size());

        associateFiles(chatMessageList);

        return new CopyOnWriteArrayList<>(chatMessageList);
    }

    /**
     * Returns null for a null or empty list, and when no message has a server id.
     */
    private String findLatestServerMessageId(CopyOnWriteArrayList<ChatMessage> chatMessages) {
        if (chatMessages == null || chatMessages.isEmpty()) {
            return null;
        }

        for (int index = chatMessages.size() - 1; index >= 0; index--) {
            ChatMessage chatMessage = chatMessages.get(index);
            String messageId = chatMessage.getServerId();
            if (!TextUtils.isEmpty(messageId)) {
                return messageId;
            }
        }

        return null;
    }

    /**
     * Returns true for any non-empty chat id, whatever the lazy load finds.
     */
    private boolean fetchMessagesFromDb(String chatId) {
        if (TextUtils.isEmpty(chatId)) {
            return false;
        }

        ChatMessageProvider.INSTANCE.getChatMessagesLazy(chatId);

        return true;
    }

    /**
     * Collects pages into messageList. Each request asks for limit messages anchored on
     * anchorMessageId, with the anchor included. A full page triggers another request anchored on
     * that page's first message, and the first short page ends the recursion. Example with limit
     * 20: pages of 20, 20 and 7 take three requests and deliver 47 entries. An error at any depth
     * goes straight to the callback, and the partial list is not delivered.
     */
    private void getChatMessagesRecursively(final int limit, final String anchorMessageId, final CopyOnWriteArrayList<ChatMessage> messageList, final FetchHistoryCallback callback) {
        getChatMessages(limit, anchorMessageId, true, new FetchHistoryCallback() {
            @Override
            public void onSuccess(CopyOnWriteArrayList<ChatMessage> list) {
                messageList.addAll(list);

                // A page shorter than limit stops the recursion. The sort needs ChatMessage to be
                // Comparable and orders the whole collection by its natural order.
                if (list.size() < limit) {
                    LinkedList<ChatMessage> messages = new LinkedList<>(messageList);
                    Collections.sort(messages);
                    messageList.clear();
                    messageList.addAll(messages);
                    callback.onSuccess(messageList);
                    return;
                }

                // After the reversal in unwrapChatMessageEnvelope, the page's first element
                // becomes the next anchor.
                ChatMessage firstElementMessage = list.get(0);
                getChatMessagesRecursively(limit, firstElementMessage.getServerId(), messageList, callback);
            }

            @Override
            public void onError(GridError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Sends one chat:history request, with entryLimit, the anchor and whether the anchor is
     * included encoded by ChatHistoryMapper. Guard failures are reported through the callback,
     * which may be null. Any error reply becomes a SERVER_ERROR, whatever the envelope contains.
     */
    private void getChatMessages(final int entryLimit, final String anchorMessageId, final boolean anchorMessageAsIncluded, final FetchHistoryCallback callback) {
        if (chatRoomChannel == null) {
            if (callback != null) {
                callback.onError(ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
            }
            return;
        }

        if (!isChatStarted.get()) {
            if (callback != null) {
                callback.onError(ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
            }
            return;
        }

        chatRoomChannel.push("chat:history", ChatHistoryMapper.mapGetHistory(entryLimit, anchorMessageId, anchorMessageAsIncluded), new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                Log.d(tag, "onSuccess() called with: envelope = [" + envelope.toString() + "]");

                CopyOnWriteArrayList<ChatMessage> messageHistory = unwrapChatMessageEnvelope(envelope);
                if (callback != null) {
                    callback.onSuccess(messageHistory);
                }
            }

            @Override
            public void onError(Envelope envelope) {
                if (callback != null) {
                    callback.onError(ErrorBuilder.build(ErrorType.SERVER_ERROR, "11306"));
                }
            }
        });
    }

    @Override
    public void getOlderChatMessages(final ChatMessage olderMessage) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!isChatStarted.get()) {
                    notifyObservers(ChatRoomEvent.CHAT_HISTORY_OLDER, getLastMessages(olderMessage.getLocalId()));
                    return;
                }

                // If the chat stopped between the check above and this call, getChatMessages
                // reports the not-started error through the callback, which turns it into an ERROR
                // event.
                getChatMessages(CHAT_HISTORY_LIMIT, olderMessage.getServerId(), false, new FetchHistoryCallback() {
                    @Override
                    public void onSuccess(CopyOnWriteArrayList<ChatMessage> list) {
                        ChatMessageProvider.INSTANCE.syncChatMessages(list);
                        notifyObservers(ChatRoomEvent.CHAT_HISTORY_OLDER, getLastMessages(olderMessage.getLocalId()));
                    }

                    @Override
                    public void onError(GridError error) {
                        notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(error.getErrorType(), "11306"));
                    }
                });
            }
        });
    }

    @Override
    public void setChatMessageSeen(final String messageId) {
        if (chatRoomChannel == null) {
            notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
            return;
        }

        chatRoomChannel.push("chat:set_seen", ChatMessageMapper.mapSetSeen(messageId), new PushCallback() {
            @Override
            public void onSuccess() {
                notifyObservers(ChatRoomEvent.CHAT_SET_SEEN);
            }

            @Override
            public void onError(GridError error) {
                notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(error.getErrorType(), "11308"));
            }
        });
    }

    @Override
    public File getFile(ChatMessage chatMessage) {
        FileStorageHelper fileStorageHelper = grid.getFileStorageHelperInternal();

        final ChatMessageData chatMessageData = chatMessage.getChatMessageData();
        final File file;
        final String storedFilename = baseFileName(chatMessageData.getFilename());
        if (!TextUtils.isEmpty(storedFilename)) {
            file = fileStorageHelper.getFile(storedFilename);
        } else {
            String filename = fileStorageHelper.createFileName(chatMessageData.getFileServiceId(), chatMessageData.getType());
            file = fileStorageHelper.getFile(filename);
        }
        return file;
    }

    /**
     * Keeps only the part after the last '/' or '\\' and rejects empty, "." and ".." results.
     * Example: "a/b\\c.txt" gives "c.txt", since the last separator is at index 3. "photo.jpg" has
     * no separator, so max(-1, -1) + 1 = 0 keeps it whole. "dir/", "." and ".." give null, as do
     * null and empty input.
     */
    private static String baseFileName(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return null;
        }
        String name = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return null;
        }
        return name;
    }

    /**
     * Downloads the head of the queue. It marks the message DOWNLOADING, asks the server for a
     * download link, fetches it over HTTP and streams it into storage with progress, then marks it
     * COMPLETE and calls onSuccess. Each failure resets the message to DEFAULT and calls onError,
     * and each path removes the item so the next one starts. The queue must not be empty, because
     * element() throws NoSuchElementException on an empty queue.
     */
    private void startDownloading() {
        final ChatMediaDownloadItem item = mediaDownloadItemQueue.element();
        final ChatMessage message = item.getMessage();
        final ChatFileTransferCallback callback = item.getCallback();

        final FileStorageHelper fileStorageHelper = grid.getFileStorageHelperInternal();

        final ChatMessageData chatMessageData = message.getChatMessageData();
        final String fileServiceId = chatMessageData.getFileServiceId();
        final String fileType = chatMessageData.getType();

        final File file;
        // Same naming rule as getFile, so associateFile later recognises a finished download.
        final String storedFilename = baseFileName(chatMessageData.getFilename());
        if (!TextUtils.isEmpty(storedFilename)) {
            file = fileStorageHelper.getFile(storedFilename);
        } else {
            String filename = fileStorageHelper.createFileName(chatMessageData.getFileServiceId(), chatMessageData.getType());
            file = fileStorageHelper.getFile(filename);
        }

        // clearDownloadQueue checks for DOWNLOADING to keep this item at the head during a close.
        message.setState(ChatMessage.State.DOWNLOADING);

        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
        messageList.add(message);
        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);

        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, message);

        getDownloadLink(fileServiceId, new DriveLinkCallback() {
            @Override
            public void onSuccess(DriveLinkResponse linkResponse) {
                // generateDownloadLink builds the GET URL from the link response. The request adds
                // no body and no headers.
                Request request = new Request.Builder().url(linkResponse.generateDownloadLink()).build();

                Endpoint endpoint;
                Configuration gridConfiguration = GridProvider.INSTANCE.getConfiguration();
                if (gridConfiguration == null) {
                    Log.e(tag, "No Grid configuration available");
                    // A failure resets the transfer state to DEFAULT rather than setting an ERROR
                    // status.
                    message.setState(ChatMessage.State.DEFAULT);
                    CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                    messageList.add(message);
                    ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                    callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11301"));
                    removeDownloadQueueItem(item);
                    return;
                } else {
                    endpoint = gridConfiguration.getMainEndpoint();
                }

                OkHttpClientProvider.INSTANCE.obtain(endpoint).newCall(request).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        message.setState(ChatMessage.State.DEFAULT);
                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                        messageList.add(message);
                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                        callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11301"));
                        removeDownloadQueueItem(item);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) {
                        ResponseBody body = null;
                        try {
                            File outFile = file;
                            // Only "file" messages fall back to the name in the server's
                            // Content-Disposition header, and only when no File was resolved
                            // above.
                            if (message.getMessageType().equals("file") && outFile == null) {
                                String filename = null;
                                String headerContentDisposition = response.header("Content-Disposition");
                                if (headerContentDisposition != null && !"".equals(headerContentDisposition)) {
                                    // Captures the name after filename=, stopping at a quote or
                                    // whitespace. Example: attachment; filename="report.pdf"
                                    // yields report.pdf, while filename=my file.pdf yields only
                                    // my.
                                    Pattern regex = Pattern.compile("filename=['\"]?([^'\"\\s]+)['\"]?");
                                    Matcher regexMatcher = regex.matcher(headerContentDisposition);

                                    if (regexMatcher.find()) {
                                        // Remove any type of path from the filename
                                        filename = baseFileName(regexMatcher.group(1));
                                        if (filename != null) {
                                            // Stored on the message, so getFile and associateFile
                                            // later find the file under the same name.
                                            chatMessageData.setFilename(filename);
                                        }
                                    }
                                }

                                // No usable name in the header, so the service-id name is used
                                // instead.
                                if (filename == null) {
                                    filename = fileStorageHelper.createFileName(fileServiceId, fileType);
                                }
                                outFile = fileStorageHelper.getFile(filename);
                            }

                            body = response.body();
                            if (body != null) {
                                // contentLength() is -1 when the server sends no length. In that
                                // case no progress is reported, but the data is still written.
                                long contentLength = body.contentLength();
                                BufferedSource source = body.source();

                                if (outFile == null) {
                                    Log.e(tag, "downloadFile: failed to create a file.");
                                    return;
                                }

                                try (BufferedSink sink = Okio.buffer(Okio.sink(outFile))) {
                                    long totalBytesRead = 0L;
                                    long readCount;
                                    // Each read moves up to 2048 bytes into the sink's buffer.
                                    // Example: with contentLength 8192, two reads bring
                                    // totalBytesRead to 4096 and progress to 100 * 4096 / 8192 =
                                    // 50. Multiplying before dividing keeps integer progress from
                                    // rounding down to 0.
                                    while ((readCount = source.read(sink.buffer(), CHUNK_SIZE)) != -1) {
                                        totalBytesRead += readCount;
                                        if (contentLength > 0) {
                                            int progress = (int) (100 * totalBytesRead / contentLength);
                                            message.setProgress(progress);
                                            callback.onProgress(message, progress);
                                        }
                                    }

                                    sink.writeAll(source);
                                    sink.flush();
                                }
                                source.close();

                                // COMPLETE is set only after the sink is flushed and closed, so
                                // the file on disk is complete when observers see the state.
                                message.setState(ChatMessage.State.COMPLETE);

                                CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                                messageList.add(message);
                                ChatMessageProvider.INSTANCE.syncChatMessages(messageList);

                                callback.onSuccess(message, fileServiceId, outFile);
                                Log.d(tag, "onResponse() downloadList called with: message.fileId = [" + fileServiceId + "], response = [" + response + "]");

                            } else {
                                message.setState(ChatMessage.State.DEFAULT);
                                CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                                messageList.add(message);
                                ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                                callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11301"));
                            }
                        } catch (IOException e) {
                            Log.e(tag, e.getMessage(), e);
                            message.setState(ChatMessage.State.DEFAULT);
                            CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                            messageList.add(message);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                            callback.onError(message, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11301"));
                        } finally {
                            if (body != null) {
                                body.close();
                            }
                            Log.d(tag, "downloadFile: response.body.close()");
                            removeDownloadQueueItem(item);
                        }
                    }
                });
            }

            @Override
            public void onError(GridError error) {
                // The link request failed. The error is passed to the callback as received, not
                // rebuilt.
                message.setState(ChatMessage.State.DEFAULT);
                CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                messageList.add(message);
                ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                callback.onError(message, error);
                removeDownloadQueueItem(item);
            }
        });
    }

    @Override
    public void downloadFile(final ChatMessage message, final ChatFileTransferCallback callback) {
        if (message == null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                addDownloadQueueItem(new ChatMediaDownloadItem(message, callback));
            }
        });
    }

    @Override
    protected synchronized void notifyObservers(ChatRoomEvent event, Object... data) {
        for (final ChatRoomListener subscriber : mSubscriberList) {
            switch (event) {
                case CHAT_HISTORY:
                    // The unchecked casts rely on the caller. For example, CHAT_HISTORY must pass
                    // a CopyOnWriteArrayList as data[0], or the cast throws ClassCastException
                    // inside the loop.
                    subscriber.onChatHistory((CopyOnWriteArrayList<ChatMessage>) data[0]);
                    break;
                case CHAT_HISTORY_OLDER:
                    subscriber.onChatHistoryOlder((CopyOnWriteArrayList<ChatMessage>) data[0]);
                    break;
                case CHAT_ERROR:
                    subscriber.onChatError((GridError) data[0]);
                    break;
                case CHAT_OPENED:
                    subscriber.onChatOpened((String) data[0]);
                    break;
                case CHAT_CLOSED:
                    subscriber.onChatClosed((String) data[0]);
                    break;
                case CHAT_MESSAGE_ADDED:
                    subscriber.onChatMessageAdded((ChatMessage) data[0]);
                    break;
                case CHAT_MESSAGE_UPDATED:
                    subscriber.onChatMessageUpdated((ChatMessage) data[0]);
                    break;
                case CHAT_MESSAGE_REMOVED:
                    subscriber.onChatMessageRemoved((ChatMessage) data[0]);
                    break;
                case CHAT_MESSAGE_STATUS_UPDATED:
                    subscriber.onChatMessageStatusUpdated((ChatMessage) data[0]);
                    break;
                case CHAT_SET_SEEN:
                    subscriber.onChatSetSeen();
                    break;
                case CHAT_MEDIA_UPLOADING_START:
                    subscriber.onUploadStarted();
                    break;
                case CHAT_MEDIA_UPLOADING_END:
                    subscriber.onUploadEnded();
                    break;
                case ERROR:
                    subscriber.onError((GridError) data[0]);
                    break;
                default:
                    Log.e(tag, "Event not supported: " + event);
                    break;
            }
        }
    }

    @Override
    protected void notifyInternalObservers(ChatRoomEvent event, Object... data) {
        for (final ChatRoomListener subscriber : mSubscriberInternalList) {
            switch (event) {
                case CHAT_HISTORY:
                    subscriber.onChatHistory((CopyOnWriteArrayList<ChatMessage>) data[0]);
                    break;
                case CHAT_HISTORY_OLDER:
                    subscriber.onChatHistoryOlder((CopyOnWriteArrayList<ChatMessage>) data[0]);
                    break;
                case CHAT_OPENED:
                    subscriber.onChatOpened((String) data[0]);
                    break;
                case CHAT_CLOSED:
                    subscriber.onChatClosed((String) data[0]);
                    break;
                case CHAT_MESSAGE_ADDED:
                    subscriber.onChatMessageAdded((ChatMessage) data[0]);
                    break;
                case CHAT_MESSAGE_UPDATED:
                    subscriber.onChatMessageUpdated((ChatMessage) data[0]);
                    break;
                case CHAT_MESSAGE_REMOVED:
                    subscriber.onChatMessageRemoved((ChatMessage) data[0]);
                    break;
                case CHAT_MESSAGE_STATUS_UPDATED:
                    subscriber.onChatMessageStatusUpdated((ChatMessage) data[0]);
                    break;
                case CHAT_SET_SEEN:
                    subscriber.onChatSetSeen();
                    break;
                case ERROR:
                    subscriber.onError((GridError) data[0]);
                    break;
                default:
                    Log.e(tag, "Event not supported: " + event);
                    break;
            }
        }
    }

    /**
     * Registers an uploaded file id with the room through file:add. If no channel is open, it
     * fails through the callback right away.
     */
    private void addFile(final String fileId, final PushCallback callback) {
        Log.d(tag, "addFile() called with: fileId = [" + fileId + "], callback = [" + callback + "]");
        if (chatRoomChannel == null) {
            Log.w(tag, "addFile: chat room channel is null");
            callback.onError(ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
            return;
        }

        DriveLinkParams driveLinkParams = new DriveLinkParams(fileId);
        chatRoomChannel.push("file:add", DriveLinkParamsMapper.MAP.toJson(driveLinkParams), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.d(tag, "addFile onSuccess: fileId = [" + fileId + "]");
                callback.onSuccess();
            }

            @Override
            public void onError(GridError error) {
                Log.d(tag, "addFile onError: " + error.toString());
                callback.onError(error);
            }
        });
    }

    /**
     * Wraps the local copy so OkHttp streams it in 2048-byte chunks while progress is reported.
     * Example: a 10,000-byte file reports 20 after the first chunk (100 * 2048 / 10000 = 20.48,
     * truncated) and 100 at the end. An empty file returns -1 on the first read, so the division
     * never runs with a zero total.
     */
    private RequestBody uploadRequestBody(final ChatMessage chatMessage, final MediaType contentType, final File file,
                                          final ChatFileTransferCallback callback) {

        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                // The length is read from disk on each call, so it gives the file's size at the
                // moment OkHttp asks.
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) {
                try (Source source = Okio.source(file); Buffer buffer = new Buffer()) {
                    long current = 0;
                    Long total = contentLength();
                    long readCount;
                    while ((readCount = source.read(buffer, CHUNK_SIZE)) != -1) {
                        sink.write(buffer, readCount);
                        current += readCount;
                        int progress = (int) (100 * current / (long) total);
                        chatMessage.setProgress(progress);
                        callback.onProgress(chatMessage, progress);
                    }
                } catch (Exception e) {
                    Log.e(tag, "writeTo: ", e);
                }
            }
        };
    }

    /**
     * Requests an upload link with an empty JSON payload. The reply's "response" node is parsed
     * with Gson into a DriveLinkResponse.
     */
    private void getUploadLink(final DriveLinkCallback callback) {
        Log.d(tag, "getUploadLink() called with: callback = [" + callback + "]");
        if (chatRoomChannel == null) {
            Log.w(tag, "getUploadLink: chat room channel is null");
            return;
        }
        chatRoomChannel.push("file:get_upload_link", new ObjectMapper().createObjectNode(), new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                Log.d(tag, "getUploadLink: onSuccess() called with: envelope = [" + envelope + "]");

                // The Jackson node is turned back into JSON text so Gson can map it. The reply's
                // payload must contain a "response" field.
                String uploadLinkResponse = envelope.getPayload().get("response").toString();
                DriveLinkResponse linkResponse = gson.fromJson(uploadLinkResponse, DriveLinkResponse.class);

                if (callback != null) {
                    callback.onSuccess(linkResponse);
                }
            }

            @Override
            public void onError(GridError error) {
                Log.d(tag, "getUploadLink: onError() called with: error = [" + error + "]");
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Works like getUploadLink but sends the file service id through DriveLinkParams. If no
     * channel is open, the callback gets a client error at once.
     */
    private void getDownloadLink(String fileServiceId, final DriveLinkCallback callback) {
        Log.d(tag, "getDownloadLink() called with: callback = [" + callback + "]");
        if (chatRoomChannel == null) {
            Log.w(tag, "getDownloadLink: chat room channel is null");
            if (callback != null) {
                callback.onError(ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
            }
            return;
        }
        DriveLinkParams driveLinkParams = new DriveLinkParams(fileServiceId);
        chatRoomChannel.push("file:get_download_link", DriveLinkParamsMapper.MAP.toJson(driveLinkParams), new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                Log.d(tag, "getDownloadLink: onSuccess() called with: envelope = [" + envelope + "]");

                String downloadLinkResponse = envelope.getPayload().get("response").toString();
                DriveLinkResponse linkResponse = gson.fromJson(downloadLinkResponse, DriveLinkResponse.class);
                if (callback != null) {
                    callback.onSuccess(linkResponse);
                }
            }

            @Override
            public void onError(GridError error) {
                Log.d(tag, "getDownloadLink: onError() called with: error = [" + error + "]");
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Maps a pushed message, gives it the local room id, and checks for a local file unless the
     * message is deleted or still SENDING. It then stores the message. After a successful store,
     * the provider's own instance is looked up so that observers get the merged object, and the
     * event is chosen: ADDED when the store added it, REMOVED when the stored copy is deleted,
     * UPDATED otherwise. A payload the mapper turns into null is dropped.
     */
    private void handleChatMessage(Envelope envelope) {
        ChatMessage incomingMessage = ChatMessageMapper.mapIncomingMessage(envelope.getPayload());
        if (incomingMessage != null) {
            incomingMessage.setRoomId(chatRoomChannel.getChatId());
            if (!incomingMessage.isDeleted() && incomingMessage.getStatus() != ChatMessage.Status.SENDING) {
                associateFile(incomingMessage);
            }

            CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
            messageList.add(incomingMessage);
            ChatMessageSyncResult result = ChatMessageProvider.INSTANCE.syncChatMessages(messageList);

            if (result.isSuccess()) {
                CopyOnWriteArrayList<ChatMessage> chatMessageList = ChatMessageProvider.INSTANCE.getChatMessages();
                // indexOf relies on ChatMessage equality to find the stored counterpart of the
                // incoming message.
                ChatMessage chatMessage = chatMessageList.get(chatMessageList.indexOf(incomingMessage));

                if (!result.getAdded().isEmpty()) {
                    notifyObservers(ChatRoomEvent.CHAT_MESSAGE_ADDED, chatMessage);
                } else if (chatMessage.isDeleted()) {
                    notifyObservers(ChatRoomEvent.CHAT_MESSAGE_REMOVED, chatMessage);
                } else {
                    notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, chatMessage);
                }
            }
        }
    }

    /**
     * Marks every stored message whose server id equals the status id as SEEN, stores it and
     * reports CHAT_MESSAGE_STATUS_UPDATED. The loop does not stop at the first match, and messages
     * without a server id never match.
     */
    private void handleChatMessageStatus(Envelope envelope) {
        ChatMessageStatus status = ChatMessageMapper.mapIncomingStatus(envelope.getPayload());

        CopyOnWriteArrayList<ChatMessage> chatMessageList = ChatMessageProvider.INSTANCE.getChatMessages();
        for(ChatMessage chatMessage : chatMessageList){
            if(chatMessage.getServerId() != null && chatMessage.getServerId().equals(status.getStatusId())) {
                chatMessage.setStatus(ChatMessage.Status.SEEN);

                CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                messageList.add(chatMessage);
                ChatMessageProvider.INSTANCE.syncChatMessages(messageList);

                notifyObservers(ChatRoomEvent.CHAT_MESSAGE_STATUS_UPDATED, chatMessage);
            }
        }
    }

    /**
     * Builds an outgoing message with a fresh UUID local id, the open room's id, the active user
     * id (the member id saved on join), SENDING status and the current UTC time. The type and data
     * come from the arguments. An open channel is required, because the room id is read from it.
     */
    private ChatMessage generateChatMessage(ChatMessageData chatMessageData, String messageType) throws GeneralSecurityException {
        ChatMessage msg = new ChatMessage();
        msg.setLocalId(generateChatMessageId());
        msg.setRoomId(chatRoomChannel.getChatId());
        msg.setDirection(ChatMessage.Direction.OUTGOING);
        msg.setFromId(AuthModelProvider.INSTANCE.getActiveModel().getUserId());
        msg.setMessageType(messageType);
        msg.setStatus(ChatMessage.Status.SENDING);
        String currentTimeUTC = TimeConversionHelper.getCurrentTimeUTC();
        msg.setCreatedAt(currentTimeUTC);
        msg.setChatMessageData(chatMessageData);
        return msg;
    }

    /**
     * A random UUID, so a local id exists before any server round trip.
     */
    private String generateChatMessageId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Accepts only CHAT_OPENED and CHAT_CLOSED. Any other event throws IllegalStateException.
     */
    private void setChatConnectionState(ChatRoomEvent state) {
        if (state != ChatRoomEvent.CHAT_OPENED && state != ChatRoomEvent.CHAT_CLOSED) {
            throw new IllegalStateException("Chat connection state can be only CHAT_OPENED or CHAT_CLOSED");
        }
    }


    @Override
    public void sendVideoMessage(final String fileUrl, final String text, final ChatFileTransferCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (isChatStarting.get()) {
                    synchronized (this) {
                        // Stop waiting once a failed start clears the starting flag
                        while (isChatStarting.get() && !isChatStarted.get()) {
                            Log.i(tag, "sendVideoMessage Chat not started -> wait");
                            try {
                                wait(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                Log.i(tag, "Chat started -> sendVideoMessage");

                if (chatRoomChannel == null) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
                    return;
                }
                if (!isChatStarted.get()) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                    return;
                }

                final FileStorageHelper fileStorageHelper = grid.getFileStorageHelperInternal();
                final String mimeType = fileStorageHelper.getMimeType(fileUrl);
                if (mimeType == null || !fileStorageHelper.getSupportedMimeTypes().contains(mimeType)) {
                    notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11314"));
                    return;
                }

                long fileSize = fileStorageHelper.getFileSize(fileUrl);
                if (fileSize > MAX_FILE_SIZE_IN_BYTES) {
                    notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11315"));
                    return;
                }

                Log.e(tag, "sendVideoMessage fileSize: " + fileStorageHelper.getFileSize(fileUrl));

                getUploadLink(new DriveLinkCallback() {
                    @Override
                    public void onSuccess(DriveLinkResponse drive_link) {
                        final ChatMessageData chatMessageData = new ChatMessageData();

                        long fileSize = fileStorageHelper.getFileSize(fileUrl);

                        chatMessageData.setText(text);
                        chatMessageData.setFileServiceId(drive_link.getId());
                        chatMessageData.setSize(fileSize);
                        chatMessageData.setType(mimeType);

                        final ChatMessage msg;
                        try {
                            msg = generateChatMessage(chatMessageData, "video");
                        } catch (GeneralSecurityException e) {
                            Log.e(tag, e.getMessage(), e);
                            notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                            return;
                        }

                        msg.setState(ChatMessage.State.UPLOADING);

                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                        messageList.add(msg);
                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);

                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_ADDED, msg);
                        // From here on the video path matches the image path: local copy under the
                        // service-id name, multipart POST, then file:add and chat:send.
                        notifyObservers(ChatRoomEvent.CHAT_MEDIA_UPLOADING_START);

                        // Copy file to internal storage
                        File inFile = new File(fileUrl);
                        String filename = fileStorageHelper.createFileName(chatMessageData.getFileServiceId(), chatMessageData.getType());
                        try {
                            fileStorageHelper.createFile(filename, FileUtils.readFileToByteArray(inFile));
                        } catch (IOException e) {
                            Log.e(tag, "failed to copy file to local storage", e);
                            msg.setStatus(ChatMessage.Status.ERROR);
                            messageList = new CopyOnWriteArrayList<>();
                            messageList.add(msg);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                            callback.onError(msg, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            return;
                        }

                        final File file = fileStorageHelper.getFile(filename);
                        RequestBody requestBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", file.getName(), uploadRequestBody(msg, MediaType.parse(mimeType),
                                        file, callback))
                                .build();
                        Request request = new Request.Builder()
                                .url(drive_link.generateLink())
                                .post(requestBody)
                                .build();

                        Endpoint endpoint;
                        Configuration gridConfiguration = GridProvider.INSTANCE.getConfiguration();
                        if (gridConfiguration == null) {
                            Log.e(tag, "No Grid configuration available");
                            msg.setStatus(ChatMessage.Status.ERROR);
                            messageList = new CopyOnWriteArrayList<>();
                            messageList.add(msg);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                            callback.onError(msg, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            return;
                        } else {
                            endpoint = gridConfiguration.getMainEndpoint();
                        }

                        OkHttpClientProvider.INSTANCE.obtain(endpoint).newCall(request).enqueue(new Callback() {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.d(tag, "onFailure() called with: call = [" + call + "], e = [" + e.getLocalizedMessage() + "]");
                                msg.setStatus(ChatMessage.Status.ERROR);
                                CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                                messageList.add(msg);
                                ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                                callback.onError(msg, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String responseContent = response.body().string();
                                Log.d(tag, "onResponse() called with: call = [" + call.request().url().toString() + "], response = [" + response.code() + " : " + responseContent + "]");
                                if (callback != null) {
                                    // Same 200-only rule as the image upload. Any other status
                                    // marks the message ERROR.
                                    if (response.code() == 200) {
                                        callback.onSuccess(msg, chatMessageData.getFileServiceId(), file);
                                        addFile(chatMessageData.getFileServiceId(), new PushCallback() {
                                            @Override
                                            public void onSuccess() {
                                                chatRoomChannel.push("chat:send", ChatMessageMapper.mapMessageToJson(msg), new PushCallback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        msg.setStatus(ChatMessage.Status.SENT);
                                                        msg.setState(ChatMessage.State.COMPLETE);
                                                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                                                        messageList.add(msg);
                                                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                                                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, msg);
                                                        notifyObservers(ChatRoomEvent.CHAT_MEDIA_UPLOADING_END);
                                                    }

                                                    @Override
                                                    public void onError(GridError error) {
                                                        Log.e(tag, "onError: " + error.toString());
                                                        msg.setStatus(ChatMessage.Status.ERROR);
                                                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                                                        messageList.add(msg);
                                                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                                                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, msg);
                                                        notifyObservers(ChatRoomEvent.CHAT_MEDIA_UPLOADING_END);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(GridError error) {
                                                callback.onError(msg, ErrorBuilder.build(error.getErrorType(), "11300"));
                                            }
                                        });
                                    } else {
                                        msg.setStatus(ChatMessage.Status.ERROR);
                                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                                        messageList.add(msg);
                                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                                        callback.onError(msg, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11300"));
                                    }
                                }

                                response.body().close();
                            }
                        });
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.e(tag, "onError: " + error.toString());
                        notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(error.getErrorType(), "11300"));
                    }
                });
            }
        });
    }

    @Override
    public void sendAudioMessage(final String fileUrl, final String text, final ChatFileTransferCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (isChatStarting.get()) {
                    synchronized (this) {
                        // Stop waiting once a failed start clears the starting flag
                        while (isChatStarting.get() && !isChatStarted.get()) {
                            Log.i(tag, "sendAudioMessage Chat not started -> wait");
                            try {
                                wait(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                Log.i(tag, "Chat started -> sendAudioMessage");

                if (chatRoomChannel == null) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
                    return;
                }
                if (!isChatStarted.get()) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                    return;
                }

                final FileStorageHelper fileStorageHelper = grid.getFileStorageHelperInternal();
                final String mimeType = fileStorageHelper.getMimeType(fileUrl);
                if (mimeType == null || !fileStorageHelper.getSupportedMimeTypes().contains(mimeType)) {
                    notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11314"));
                    return;
                }

                long fileSize = fileStorageHelper.getFileSize(fileUrl);
                if (fileSize > MAX_FILE_SIZE_IN_BYTES) {
                    notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11315"));
                    return;
                }

                getUploadLink(new DriveLinkCallback() {
                    @Override
                    public void onSuccess(DriveLinkResponse drive_link) {
                        final ChatMessageData chatMessageData = new ChatMessageData();

                        long fileSize = fileStorageHelper.getFileSize(fileUrl);

                        chatMessageData.setText(text);
                        chatMessageData.setFileServiceId(drive_link.getId());
                        chatMessageData.setSize(fileSize);
                        chatMessageData.setType(mimeType);

                        final ChatMessage msg;
                        try {
                            msg = generateChatMessage(chatMessageData, "audio");
                        } catch (GeneralSecurityException e) {
                            Log.e(tag, e.getMessage(), e);
                            notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                            return;
                        }

                        msg.setState(ChatMessage.State.UPLOADING);

                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                        messageList.add(msg);
                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);

                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_ADDED, msg);
                        notifyObservers(ChatRoomEvent.CHAT_MEDIA_UPLOADING_START);

                        // Copy file to internal storage
                        File inFile = new File(fileUrl);
                        // The audio copy also uses the service-id name, so associateFile finds it
                        // later without a download.
                        String filename = fileStorageHelper.createFileName(chatMessageData.getFileServiceId(), chatMessageData.getType());
                        try {
                            fileStorageHelper.createFile(filename, FileUtils.readFileToByteArray(inFile));
                        } catch (IOException e) {
                            Log.e(tag, "failed to copy file to local storage", e);
                            msg.setStatus(ChatMessage.Status.ERROR);
                            messageList = new CopyOnWriteArrayList<>();
                            messageList.add(msg);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                            callback.onError(msg, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            return;
                        }

                        final File file = fileStorageHelper.getFile(filename);
                        RequestBody requestBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", file.getName(), uploadRequestBody(msg, MediaType.parse(mimeType),
                                        file, callback))
                                .build();
                        Request request = new Request.Builder()
                                .url(drive_link.generateLink())
                                .post(requestBody)
                                .build();

                        Endpoint endpoint;
                        Configuration gridConfiguration = GridProvider.INSTANCE.getConfiguration();
                        if (gridConfiguration == null) {
                            Log.e(tag, "No Grid configuration available");
                            msg.setStatus(ChatMessage.Status.ERROR);
                            messageList = new CopyOnWriteArrayList<>();
                            messageList.add(msg);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                            callback.onError(msg, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            return;
                        } else {
                            endpoint = gridConfiguration.getMainEndpoint();
                        }

                        OkHttpClientProvider.INSTANCE.obtain(endpoint).newCall(request).enqueue(new Callback() {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.d(tag, "onFailure() called with: call = [" + call + "], e = [" + e.getLocalizedMessage() + "]");
                                msg.setStatus(ChatMessage.Status.ERROR);
                                CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                                messageList.add(msg);
                                ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                                callback.onError(msg, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String responseContent = response.body().string();
                                Log.d(tag, "onResponse() called with: call = [" + call.request().url().toString() + "], response = [" + response.code() + " : " + responseContent + "]");
                                if (callback != null) {
                                    // Success means status 200 only. chat:send follows only a
                                    // successful file:add.
                                    if (response.code() == 200) {
                                        callback.onSuccess(msg, chatMessageData.getFileServiceId(), file);
                                        addFile(chatMessageData.getFileServiceId(), new PushCallback() {
                                            @Override
                                            public void onSuccess() {
                                                chatRoomChannel.push("chat:send", ChatMessageMapper.mapMessageToJson(msg), new PushCallback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        msg.setStatus(ChatMessage.Status.SENT);
                                                        msg.setState(ChatMessage.State.COMPLETE);
                                                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                                                        messageList.add(msg);
                                                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                                                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, msg);
                                                        notifyObservers(ChatRoomEvent.CHAT_MEDIA_UPLOADING_END);
                                                    }

                                                    @Override
                                                    public void onError(GridError error) {
                                                        Log.e(tag, "onError: " + error.toString());
                                                        msg.setStatus(ChatMessage.Status.ERROR);
                                                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                                                        messageList.add(msg);
                                                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                                                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, msg);
                                                        notifyObservers(ChatRoomEvent.CHAT_MEDIA_UPLOADING_END);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(GridError error) {
                                                callback.onError(msg, ErrorBuilder.build(error.getErrorType(), "11300"));
                                            }
                                        });
                                    } else {
                                        msg.setStatus(ChatMessage.Status.ERROR);
                                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                                        messageList.add(msg);
                                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                                        callback.onError(msg, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11300"));
                                    }
                                }

                                response.body().close();
                            }
                        });
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.e(tag, "onError: " + error.toString());
                        notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(error.getErrorType(), "11300"));
                    }
                });
            }
        });
    }

    @Override
    public void sendFileMessage(final String fileUrl, final String fileName, final String text,
                                final ChatFileTransferCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (isChatStarting.get()) {
                    synchronized (this) {
                        // Stop waiting once a failed start clears the starting flag
                        while (isChatStarting.get() && !isChatStarted.get()) {
                            Log.i(tag, "sendFileMessage Chat not started -> wait");
                            try {
                                wait(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                Log.i(tag, "Chat started -> sendFileMessage");
                Log.d(tag, "sendFileMessage() called with: filepath = [" + fileUrl + "], text = [" + text + "], callback = [" + callback + "]");

                if (chatRoomChannel == null) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
                    return;
                }
                if (!isChatStarted.get()) {
                    notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                    return;
                }

                final FileStorageHelper fileStorageHelper = grid.getFileStorageHelperInternal();
                final String mimeType = fileStorageHelper.getMimeType(fileUrl);
                if (mimeType == null || !fileStorageHelper.getSupportedMimeTypes().contains(mimeType)) {
                    notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11314"));
                    return;
                }

                long fileSize = fileStorageHelper.getFileSize(fileUrl);
                if (fileSize > MAX_FILE_SIZE_IN_BYTES) {
                    notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11315"));
                    return;
                }

                getUploadLink(new DriveLinkCallback() {
                    @Override
                    public void onSuccess(DriveLinkResponse drive_link) {
                        File inFile = new File(fileUrl);
                        final ChatMessageData chatMessageData = new ChatMessageData();

                        // Unlike the media senders, the local copy is named after the caller's
                        // file, not the service id.
                        String filename = fileStorageHelper.getFileName(fileName);

                        chatMessageData.setText(text);
                        chatMessageData.setFileServiceId(drive_link.getId());
                        chatMessageData.setFilename(filename);
                        // File.length() returns 0 for a missing file. The size check above used
                        // the storage helper instead.
                        chatMessageData.setSize(inFile.length());
                        chatMessageData.setType(mimeType);

                        final ChatMessage msg;
                        try {
                            msg = generateChatMessage(chatMessageData, "file");
                        } catch (GeneralSecurityException e) {
                            Log.e(tag, e.getMessage(), e);
                            if (!isChatStarted.get()) {
                                notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
                            }
                            return;
                        }

                        msg.setState(ChatMessage.State.UPLOADING);

                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                        messageList.add(msg);
                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);

                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_ADDED, msg);
                        notifyObservers(ChatRoomEvent.CHAT_MEDIA_UPLOADING_START);

                        // Copy file to internal storage
                        try {
                            fileStorageHelper.createFile(filename, FileUtils.readFileToByteArray(inFile));
                        } catch (IOException e) {
                            Log.e(tag, "failed to copy file to local storage", e);
                            msg.setStatus(ChatMessage.Status.ERROR);
                            messageList = new CopyOnWriteArrayList<>();
                            messageList.add(msg);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                            callback.onError(msg, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            return;
                        }

                        final File file = fileStorageHelper.getFile(filename);
                        Log.d(tag, "onSuccess() called with: response = [" + drive_link + "]");
                        RequestBody requestBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", file.getName(),
                                        uploadRequestBody(msg, MediaType.parse(mimeType), file, callback))
                                .build();
                        Request request = new Request.Builder()
                                .url(drive_link.generateLink())
                                .post(requestBody)
                                .build();

                        Endpoint endpoint;
                        Configuration gridConfiguration = GridProvider.INSTANCE.getConfiguration();
                        if (gridConfiguration == null) {
                            Log.e(tag, "No Grid configuration available");
                            msg.setStatus(ChatMessage.Status.ERROR);
                            messageList = new CopyOnWriteArrayList<>();
                            messageList.add(msg);
                            ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                            callback.onError(msg, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            return;
                        } else {
                            endpoint = gridConfiguration.getMainEndpoint();
                        }

                        OkHttpClientProvider.INSTANCE.obtain(endpoint).newCall(request).enqueue(new Callback() {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.d(tag, "onFailure() called with: call = [" + call + "], e = [" + e.getLocalizedMessage() + "]");
                                msg.setStatus(ChatMessage.Status.ERROR);
                                CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                                messageList.add(msg);
                                ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                                callback.onError(msg, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11313"));
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String responseContent = response.body().string();
                                Log.d(tag, "onResponse() called with: call = [" + call.request().url().toString() + "], response = [" + response.code() + " : " + responseContent + "]");
                                if (callback != null) {
                                    if (response.code() == 200) {
                                        callback.onSuccess(msg, chatMessageData.getFileServiceId(), file);
                                        addFile(chatMessageData.getFileServiceId(), new PushCallback() {
                                            @Override
                                            public void onSuccess() {
                                                // Reads the channel field when the reply arrives.
                                                // chat:send runs only after file:add has succeeded.
                                                chatRoomChannel.push("chat:send", ChatMessageMapper.mapMessageToJson(msg), new PushCallback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        msg.setStatus(ChatMessage.Status.SENT);
                                                        msg.setState(ChatMessage.State.COMPLETE);
                                                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                                                        messageList.add(msg);
                                                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                                                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, msg);
                                                        notifyObservers(ChatRoomEvent.CHAT_MEDIA_UPLOADING_END);
                                                    }

                                                    @Override
                                                    public void onError(GridError error) {
                                                        Log.e(tag, "onError: " + error.toString());
                                                        msg.setStatus(ChatMessage.Status.ERROR);
                                                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                                                        messageList.add(msg);
                                                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                                                        notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, msg);
                                                        notifyObservers(ChatRoomEvent.CHAT_MEDIA_UPLOADING_END);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(GridError error) {
                                                // file:add failed after a successful upload. The
                                                // error reaches the transfer callback with the
                                                // failure's error type.
                                                callback.onError(msg, ErrorBuilder.build(error.getErrorType(), "11300"));
                                            }
                                        });
                                    } else {
                                        msg.setStatus(ChatMessage.Status.ERROR);
                                        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
                                        messageList.add(msg);
                                        ChatMessageProvider.INSTANCE.syncChatMessages(messageList);
                                        callback.onError(msg, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11300"));
                                    }
                                }

                                if (response.body() != null) {
                                    response.body().close();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.e(tag, "onError: " + error.toString());
                        notifyObservers(ChatRoomEvent.ERROR, ErrorBuilder.build(error.getErrorType(), "11300"));
                    }
                });
            }
        });
    }

    @Override
    public void deleteChatMessage(final ChatMessage chatMessageToDelete, final ChatDeleteMessageCallback callback) {

        if (chatRoomChannel == null) {
            notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11312"));
            return;
        }
        if (!isChatStarted.get()) {
            notifyObservers(ChatRoomEvent.CHAT_ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "11303"));
            return;
        }

        if(chatMessageToDelete.getServerId()==null || chatMessageToDelete.getServerId().isEmpty()){
            Log.e(tag, "deleteChatMessage: could not delete the message, no server id.");
            return;
        }

        ChatMapper chatMapper = new ChatMapper();
        // ChatMapper builds the delete payload from the server id alone.
        chatRoomChannel.push("chat:delete", chatMapper.mapChatMessageDelete(chatMessageToDelete.getServerId()), new PushCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess(chatMessageToDelete);
            }

            @Override
            public void onError(GridError error) {
                callback.onError(chatMessageToDelete, error);
                notifyObservers(ChatRoomEvent.ERROR, error);
            }
        });
    }

    /**
     * Items already in the queue are skipped, judged by equals. If the queue is empty, the item
     * becomes the head and downloads at once. Otherwise it is marked WAITING_FOR_DOWNLOAD,
     * reported and appended. The add must come before startDownloading, because that method reads
     * the head with element().
     */
    private void addDownloadQueueItem(ChatMediaDownloadItem item) {
        Log.d(tag, "addDownloadItem() called with: item = [" + item + "]");

        if (mediaDownloadItemQueue.contains(item)) {
            Log.d(tag, "addDownloadItem(): Item is already in download queue.");
            return;
        }
        if (mediaDownloadItemQueue.peek() == null) {
            mediaDownloadItemQueue.add(item);
            startDownloading();
        } else {
            item.getMessage().setState(ChatMessage.State.WAITING_FOR_DOWNLOAD);
            notifyObservers(ChatRoomEvent.CHAT_MESSAGE_UPDATED, item.getMessage());
            mediaDownloadItemQueue.add(item);
        }
    }

    /**
     * Removes a finished item and starts the new head, if there is one. It is called from OkHttp
     * and channel callback threads at the end of every download path.
     */
    private void removeDownloadQueueItem(ChatMediaDownloadItem item) {
        Log.d(tag, "removeDownloadQueueItem() called with: item = [" + item + "]");
        mediaDownloadItemQueue.remove(item);
        if (mediaDownloadItemQueue.peek() != null) {
            startDownloading();
        }
        Log.d(tag, "removeDownloadQueueItem() called with: media download queue size = [" + mediaDownloadItemQueue.size() + "]");
    }

    /**
     * Called by closeChat. It resets queued items to DEFAULT and empties the queue, but a head
     * that is still DOWNLOADING is put back. Keeping it lets its own removeDownloadQueueItem find
     * it. A new downloadFile call then sees a non-empty queue and waits instead of starting a
     * second download beside it. Items reset here get no update event.
     */
    private void clearDownloadQueue() {
        Log.d(tag, "clearDownloadQueue() called");
        final ChatMediaDownloadItem currentItem = mediaDownloadItemQueue.peek();
        for (ChatMediaDownloadItem item : mediaDownloadItemQueue) {
            if (!item.getMessage().getState().equals(ChatMessage.State.DOWNLOADING)) {
                item.getMessage().setState(ChatMessage.State.DEFAULT);
            }
        }
        mediaDownloadItemQueue.clear();

        if (currentItem != null && currentItem.getMessage().getState().equals(ChatMessage.State.DOWNLOADING)) {
            mediaDownloadItemQueue.add(currentItem);
        }

        Log.d(tag, "clearDownloadQueue() called with: media download queue size = [" + mediaDownloadItemQueue.size() + "]");

    }
}
