/*
 * Keeps an authentication channel joined in step with the socket. As a socket listener it joins
 * whenever the socket opens, and when the socket closes or starts closing it clears its joined
 * flag and reports a SOCKET_ERROR. A successful join reply sets the flag and notifies internal
 * observers with JOINED, and join failures are reported as ERROR events. push() hands each command
 * to the executor and routes the server reply to the caller's callback: an EnvelopeCallback gets
 * the raw envelope, and any other callback gets either no argument or a GridError.
 */
package com.galvevik.vera.grid.channel.impl;

import android.util.Log;

import com.galvevik.vera.grid.base.EmptyJoinParams;
import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelEvent;
import com.galvevik.vera.grid.channel.GridChannel;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.mapper.EmptyJoinParamsMapper;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.galvevik.vera.grid.phoenix.Socket;
import com.galvevik.vera.grid.socket.PhoenixSocketListener;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class AuthChannel extends GridChannel implements PhoenixSocketListener {
    public static final String CHANNEL_NAME = "Summa.IAM.Api.Authenticate";
    /**
     * Written by the socket callbacks and by the join reply, and read by isJoined(). As an
     * AtomicBoolean it can be read and written from different threads without extra locking.
     * Starts false.
     */
    private AtomicBoolean joined = new AtomicBoolean();

    /**
     * Replaces the inherited log tag with a fixed one.
     */
    public AuthChannel() {
        super();
        tag = "AuthChannel";
    }

    /**
     * Every socket open, including a reopen after a close, starts a fresh join that replaces the
     * stored channel.
     */
    @Override
    public void onOpen() {
        Log.v(tag, "socket event: onOpen() called");
        join();
    }

    /**
     * Clears the flag before notifying, so observers reacting to the error already see isJoined()
     * as false. Closing reports code 12100, and a finished close in onClose reports 10401.
     */
    @Override
    public void onClosing() {
        joined.set(false);
        Log.v(tag, "socket event: onClosing() called");
        notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.SOCKET_ERROR, "12100"));
    }

    @Override
    public void onClose() {
        joined.set(false);
        Log.v(tag, "socket event: onClose() called");
        notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.SOCKET_ERROR, "10401"));
    }

    @Override
    public void onMessage(Object... events) {

    }

    /**
     * Follows the same steps as the other channels: no socket gives CHANNEL_ERROR 11400, a send
     * exception gives 11401, and the join payload carries API version 2.0.
     */
    @Override
    public void join() {
        Log.v(tag, "We are about to channel [ JOIN ]: " + getName());
        Socket socket = socketProvider.obtain();

        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        EmptyJoinParams params = new EmptyJoinParams(getChannelApiVersion());
        channel = socket.chan(getName(), EmptyJoinParamsMapper.MAP.toJson(params));

        try {
            channel.join()
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "join() onMessage() called with: envelope = [" + envelope.toString() + "]");
                            // Listeners are registered and the flag is set before observers hear
                            // JOINED, so an observer that checks isJoined() on that event gets
                            // true.
                            registerListeners();
                            joined.set(true);
                            notifyInternalObservers(ChannelEvent.JOINED);
                        }
                    })
                    .receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope));
                        }
                    });
        } catch (IOException | IllegalStateException e) {
            Log.e(tag, "join: ", e);
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    /**
     * Runs asynchronously on the executor. The reply handlers check callback for null, so if a
     * push with a null callback reaches the server, its reply is dropped.
     */
    @Override
    public void push(final String command, final JsonNode node, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        Log.v(tag, "We are about to channel [ PUSH ]: " + this);

        executor.execute(new Runnable() {
            @Override
            public void run() {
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

                Log.d(tag, "push() called with: command = [" + command + "], node = [" + node + "]"
                        + ", callback = [" + callback + "]");


                try {
                    Log.d(tag, "push() called with: = [" + node.toString() + "]");
                    channel.push(command, node)
                            .receive("ok", new IMessageCallback() {
                                @Override
                                public void onMessage(Envelope envelope) {
                                    Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
                                    // An EnvelopeCallback gets the whole reply envelope and can
                                    // read the payload; any other callback only learns that the
                                    // push succeeded.
                                    if (callback != null) {
                                        if (callback instanceof EnvelopeCallback) {
                                            ((EnvelopeCallback) callback).onSuccess(envelope);
                                        } else {
                                            callback.onSuccess();
                                        }
                                    }


                                }
                            })
                            .receive("error", new IMessageCallback() {
                                @Override
                                public void onMessage(Envelope envelope) {
                                    Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
                                    if (callback != null) {
                                        // On an error reply the EnvelopeCallback receives the raw
                                        // envelope, while other callbacks receive a GridError
                                        // built from it by ErrorBuilder.transform.
                                        if (callback instanceof EnvelopeCallback) {
                                            ((EnvelopeCallback) callback).onError(envelope);
                                        } else {
                                            callback.onError(ErrorBuilder.transform(envelope));
                                        }
                                    }

                                }
                            });
                } catch (IOException e) {
                    Log.e(tag, "push() called with: call ioException", e);
                    if (callback != null) {
                        callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
                    }
                }
            }
        });
    }

    @Override
    protected String getErrorCode() {
        return "11400";
    }

    @Override
    protected String getIoErrorCode() {
        return "11401";
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

    @Override
    public String getChannelApiVersion() {
        return "2.0";
    }

    /**
     * True only between a successful join reply and the next socket close or closing event.
     */
    public boolean isJoined() {
        return joined.get();
    }

    private void registerListeners() {

    }

}
