/*
 * Serves a call-history channel that inherits its join behaviour from GridAuthChannel and sets
 * only the channel name, API version 1.1 and its own push. push() sends a command on the caller's
 * thread and passes the reply to the callback. An EnvelopeCallback gets the raw envelope, and any
 * other callback gets success or a GridError. Both error-code methods return null, so every error
 * this class builds itself carries a null code.
 */
package com.galvevik.vera.grid.channel.impl;

import android.util.Log;

import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.GridAuthChannel;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class CallHistoryChannel extends GridAuthChannel {

    private static final String CHANNEL_NAME = "Summa.Pbx.Api.CallHistory";

    /**
     * Returning null means the CHANNEL_ERROR values built in push() carry no code, and anything
     * that reads the code gets null.
     */
    @Override
    protected String getErrorCode() {
        return null;
    }

    @Override
    protected String getIoErrorCode() {
        return null;
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

    @Override
    public String getChannelApiVersion() {
        return "1.1";
    }

    /**
     * The checks run in order: a null channel, then a channel that cannot push, each stop with a
     * CHANNEL_ERROR; otherwise the command is sent, and an IOException while sending also becomes
     * a CHANNEL_ERROR. callback must be non-null, because every path calls it without a check.
     */
    @Override
    public void push(final String command, final JsonNode node, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        Log.v(tag, "We are about to channel [ PUSH ]: " + this);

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
            Log.d(tag, "push() called with: = [" + String.valueOf(node) + "]");
            channel.push(command, node)
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");

                            // An EnvelopeCallback receives the reply envelope itself; a plain
                            // PushCallback only gets onSuccess() with no data.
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
}
