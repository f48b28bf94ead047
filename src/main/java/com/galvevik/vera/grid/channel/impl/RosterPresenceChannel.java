/*
 * Sends commands on the presence channel named by CHANNEL_NAME and passes each server reply to the
 * caller's callback. Each push runs as a task on the inherited executor, not on the calling
 * thread. It fails at once with getErrorCode() when there is no channel or it cannot push, and
 * with getIoErrorCode() when channel.push throws IOException. A reply labelled "ok" or "error"
 * goes to an EnvelopeCallback as the raw envelope, or to a plain PushCallback in reduced form. A
 * null callback is accepted throughout.
 */
package com.galvevik.vera.grid.channel.impl;

import android.util.Log;

import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.GridAuthChannel;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * Supplies only naming, error codes and push; the channel, tag and executor fields it uses come
 * from GridAuthChannel.
 */
public class RosterPresenceChannel extends GridAuthChannel {

    private final static String CHANNEL_NAME = "Summa.User.Api.Presence";

    @Override
    protected String getErrorCode() {
        // Passed to ErrorBuilder when the task finds the channel null or unable to push.
        return "11102";
    }

    @Override
    protected String getIoErrorCode() {
        // Passed to ErrorBuilder only when channel.push throws IOException.
        return "11103";
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

    @Override
    public String getChannelApiVersion() {
        return "1.0";
    }

    @Override
    public void push(String command, JsonNode node, PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        Log.v(tag, "We are about to channel [ PUSH ]: " + this);

        // The null and canPush checks run inside the task, so they see the channel as it is when
        // the task runs, not when push was called, and push returns before any callback fires.
        executor.execute(() -> {
            if (channel == null) {
                Log.w(tag, "channel = [ null ]");
                // Every callback use is guarded, so a null callback is legal; failures are then
                // only logged.
                if (callback != null) {
                    callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
                }
                return;
            }
            if (!channel.canPush()) {
                Log.e(tag, "push() canPush = [" + channel.canPush() + "]");
                if (callback != null) {
                    callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
                }
                return;
            }

            Log.d(tag, "push() called with: command = [" + command + "], node = [" + node + "], callback = [" + callback + "]");


            try {
                Log.d(tag, "push() called with: = [" + String.valueOf(node) + "]");
                channel.push(command, node)
                        .receive("ok", (Envelope envelope) -> {
                            Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
                            if (callback != null) {
                                // An EnvelopeCallback gets the reply envelope, and any other
                                // PushCallback gets the argument-free onSuccess; the return stops
                                // both from firing.
                                if (callback instanceof EnvelopeCallback) {
                                    ((EnvelopeCallback) callback).onSuccess(envelope);
                                    return;
                                }
                                callback.onSuccess();
                            }
                        })
                        .receive("error", (Envelope envelope) -> {
                            Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
                            if (callback != null) {
                                if (callback instanceof EnvelopeCallback) {
                                    ((EnvelopeCallback) callback).onError(envelope);
                                    return;
                                }
                                // A plain PushCallback gets the error envelope turned into a
                                // GridError by ErrorBuilder.transform.
                                callback.onError(ErrorBuilder.transform(envelope));
                            }
                        });
            } catch (IOException e) {
                // Only IOException is caught, and it maps to the I/O code rather than the channel
                // error code.
                Log.e(tag, "push() called with: call ioException", e);
                if (callback != null) {
                    callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
                }
            }
        });
    }

}
