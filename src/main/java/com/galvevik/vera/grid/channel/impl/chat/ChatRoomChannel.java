/*
 * Wraps one chat room's socket channel, identified by the chat id given at construction. join
 * sends the API version and chat id. After a successful reply it registers handlers for incoming
 * messages and status updates, then passes the parsed join payload to the callback. Those handlers
 * route server events through notifyInternalObservers to each internal ChatRoomChannelListener,
 * while notifyObservers is empty. push and canPush depend on the channel that join creates, and
 * close releases it.
 */
package com.galvevik.vera.grid.channel.impl.chat;

import android.util.Log;

import com.galvevik.vera.grid.BaseManager;
import com.galvevik.vera.grid.SocketProvider;
import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.chat.ChatRoomChannelListener;
import com.galvevik.vera.grid.chatroom.ChatRoomJoinCallback;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.mapper.ChatRoomJoinPayloadMapper;
import com.galvevik.vera.grid.model.chat.ChatRoomJoinPayload;
import com.galvevik.vera.grid.phoenix.Channel;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.galvevik.vera.grid.phoenix.Socket;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * Channel for chat messages management.
 */
public class ChatRoomChannel extends BaseManager<ChatRoomChannelListener, ChatRoomChannel.ChatRoomEvent> {

    private static final String CHANNEL_NAME = "Summa.Meeting.Api.Room";

    /**
     * Internal event kinds. Each value maps to one listener method in notifyInternalObservers.
     */
    enum ChatRoomEvent {
        /**
         * Chat message.
         */
        ON_CHAT_MESSAGE,
        /**
         * Update chat message status.
         */
        ON_CHAT_MESSAGE_STATUS
    }

    /**
     * ID of the chat room.
     */
    private final String chatId;

    /**
     * Null until a join obtains a socket. Each join that does so replaces it with a new channel
     * object.
     */
    private Channel channel;

    /**
     * Provides {@link Socket} to provide channels.
     */
    private final SocketProvider socketProvider;

    private final String tag;

    /**
     * Server event names that registerListeners maps to ChatRoomEvent values.
     */
    private static final String ON_CHAT_MESSAGE = "chat:message";
    private static final String ON_CHAT_MESSAGE_STATUS = "chat:message_status";

    /**
     * Api version.
     */
    protected String apiVersion;

    public ChatRoomChannel(String chatId, SocketProvider socketProvider) {
        this.chatId = chatId;
        this.socketProvider = socketProvider;
        apiVersion = "3.1";
        tag = this.getClass().getSimpleName();
    }

    /**
     * Join to the meeting for messaging.
     */
    public void join(final ChatRoomJoinCallback callback) {

        Socket socket = socketProvider.obtain();

        if (socket == null) {
            // Without a socket the callback receives the error synchronously, and the channel is
            // left unchanged.
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        // For chat id abc this produces a payload holding abc under meeting_id, plus the version
        // 3.1.
        ChatRoomJoinParameters joinParams = new ChatRoomJoinParameters(apiVersion, chatId);

        channel = socket.chan(getName(), ChatRoomJoinParamsMapper.MAP.toJson(joinParams));

        try {
            channel.join()
                .receive("ok", new IMessageCallback() {
                    @Override
                    public void onMessage(Envelope envelope) {
                        Log.d(tag, "join() onMessage() called with: envelope = ["
                            + envelope.toString() + "]");
                        // Handlers are attached before the callback runs, so chat events are
                        // already routed when the caller learns the join succeeded. Each
                        // successful join attaches them to its own new channel object.
                        registerListeners();
                        ChatRoomJoinPayload payload = ChatRoomJoinPayloadMapper
                            .mapToChatRoomJoinPayload(envelope);
                        callback.onSuccess(payload);
                    }
                })
                .receive("error", new IMessageCallback() {
                    @Override
                    public void onMessage(Envelope envelope) {
                        // The content of the error envelope is not passed on; the callback gets a
                        // SERVER_ERROR carrying this channel's code.
                        callback.onError(ErrorBuilder.build(ErrorType.SERVER_ERROR, getErrorCode()));
                    }
                });
        } catch (IOException | IllegalStateException e) {
            Log.e(tag, "join exception: ", e);
            // A synchronous IOException or IllegalStateException during join reaches the callback
            // with the IO error code.
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    public void close() {
        // Does nothing when no join has created a channel. The field keeps its reference after
        // closing.
        if (channel != null) {
            channel.close();
        }
    }

    public boolean canPush() {
        // False before any join that obtained a socket; afterwards the channel's own state
        // decides.
        return channel != null && channel.canPush();
    }


    public void push(final String command, final JsonNode node, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        // Runs on the caller's thread, so these failures reach the callback before push returns.
        if (channel == null) {
            Log.w(tag, "channel = [ null ]");
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        }

        if (!channel.canPush()) {
            Log.e(tag, "push() canPush = [" + channel.canPush() + "]");
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        }

        Log.d(tag, "push() called with: command = [" + command + "], node = [" + node + "], callback = [" + callback + "]");

        try {
            if (node != null) {
                Log.d(tag, "push() called with: = [" + node.toString() + "]");
            }

            channel.push(command, node)
                .receive("ok", new IMessageCallback() {
                    @Override
                    public void onMessage(Envelope envelope) {
                        Log.d(tag, "push() onOK onMessage() called with: envelope = ["
                            + envelope + "]");

                        // An EnvelopeCallback receives the raw reply, while a plain PushCallback
                        // only learns that the push succeeded.
                        if (callback instanceof EnvelopeCallback) {
                            ((EnvelopeCallback) callback).onSuccess(envelope);
                        } else {
                            callback.onSuccess();
                        }
                    }
                })
                .receive("error", new IMessageCallback() {
                    @Override
                    public void onMessage(Envelope envelope) {
                        Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");

                        // An EnvelopeCallback also receives the raw error envelope. Other
                        // callbacks get the error that ErrorBuilder.transform builds from it.
                        if (callback instanceof EnvelopeCallback) {
                            ((EnvelopeCallback) callback).onError(envelope);
                        } else {
                            callback.onError(ErrorBuilder.transform(envelope));
                        }
                    }
                });
        } catch (IOException e) {
            Log.e(tag, "push() called with: call ioException", e);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    /**
     * Requires a non-null channel. It is called only from join's ok handler, after socket.chan has
     * assigned the channel.
     */
    private void registerListeners() {
        channel.on(ON_CHAT_MESSAGE, new IMessageCallback() {
            @Override
            public void onMessage(Envelope envelope) {
                notifyInternalObservers(ChatRoomEvent.ON_CHAT_MESSAGE, envelope);
            }
        });

        channel.on(ON_CHAT_MESSAGE_STATUS, new IMessageCallback() {
            @Override
            public void onMessage(Envelope envelope) {
                notifyInternalObservers(ChatRoomEvent.ON_CHAT_MESSAGE_STATUS, envelope);
            }
        });
    }

    protected String getErrorCode() {
        return "11304";
    }

    protected String getIoErrorCode() {
        return "11305";
    }

    public String getName() {
        return CHANNEL_NAME;
    }

    public String getChatId() {
        return chatId;
    }

    /**
     * Left empty, so events from this channel reach only the internal listeners.
     */
    @Override
    protected void notifyObservers(ChatRoomEvent event, Object... data) {
    }

    @Override
    protected void notifyInternalObservers(ChatRoomEvent event, Object... data) {
        // Each listener receives the first data element cast to Envelope. registerListeners always
        // passes exactly one envelope, so data[0] exists.
        for (ChatRoomChannelListener listener : mSubscriberInternalList) {
            // Both enum values are handled, so every event reaches one listener method.
            switch (event) {
                case ON_CHAT_MESSAGE:
                    listener.onChatMessage((Envelope) data[0]);
                    break;
                case ON_CHAT_MESSAGE_STATUS:
                    listener.onChatMessageStatus((Envelope) data[0]);
                    break;
            }
        }
    }
}
