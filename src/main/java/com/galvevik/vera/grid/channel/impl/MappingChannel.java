/*
 * Wraps the Mapping channel, whose only allowed push is the leave command. push throws for any
 * other command, then checks the inherited channel and relays the reply to the callback. onError
 * passes errors to the base handling, and for code 11802 it also calls leave. leave pushes
 * phx_leave with no payload and only logs the result.
 */
package com.galvevik.vera.grid.channel.impl;

import android.util.Log;

import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.GridChannel;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.error.GridError;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Objects;

/**
 * Grid Channel representing the Mapping component.
 * <p>
 * Only the leave push is supported.
 * </p>
 */
public class MappingChannel extends GridChannel {
    public static final String CHANNEL_NAME = "Summa.Switch.Api.Mapping";
    private static final String CHANNEL_VERSION = "1.0";

    @Override
    protected String getErrorCode() {
        return "10100";
    }

    @Override
    protected String getIoErrorCode() {
        return "10101";
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

    @Override
    public String getChannelApiVersion() {
        return CHANNEL_VERSION;
    }

    @Override
    public void onError(GridError error) {
        // The base handling runs before the leave below is attempted.
        super.onError(error);

        // Only this code triggers a leave; any other error gets the base handling alone.
        if (error.getErrorCode().equals("11802")) {
            leave();
        }
    }

    @Override
    public void push(final String command, final JsonNode payload, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        // The command check runs before the channel checks. An unsupported command therefore
        // throws even when no channel exists, and the callback is never called.
        if (!Objects.equals(command, "phx_leave")) {
            throw new IllegalStateException("Push not supported, except for leave.");
        }

        Log.v(tag, MessageFormat.format("We are about to channel [ PUSH ]: {0}", this));
        if (channel == null) {
            Log.w(tag, MessageFormat.format("channel = [ {0} ]", channel));
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        } else if (!channel.canPush()) {
            Log.e(tag, MessageFormat.format("push() canPush = [{0}]", channel.canPush()));
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        }

        Log.d(tag, MessageFormat.format("push() called with: command = [{0}], node = [{1}], callback = [{2}]",
                command, payload, callback));

        try {
            // The payload is null when leave() sends it. This guard affects only logging, and the
            // null still goes to channel.push.
            if (payload != null) {
                Log.d(tag, MessageFormat.format("push() called with: = [{0}]", payload));
            }
            channel.push(command, payload)
                    .receive("ok", envelope -> {
                        Log.d(tag, MessageFormat.format("push() onOK onMessage() called with: envelope = [{0}]", envelope));

                        callback.onSuccess();
                    }).receive("error", envelope -> {
                Log.e(tag, MessageFormat.format("push() onError onMessage() called with: envelope = [{0}]", envelope));
                callback.onError(ErrorBuilder.transform(envelope));
            });
        } catch (IOException e) {
            // Send failures use code 10101, while a missing or unpushable channel uses 10100.
            Log.e(tag, "push() called with: call ioException", e);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    private void leave() {
        // Goes through push, so if the channel is gone or cannot push, the callback below only
        // logs the failure.
        push("phx_leave", null, new PushCallback() {
            @Override
            public void onSuccess() {
                Log.d(tag, "onSuccess: leave Mapping");
            }

            @Override
            public void onError(GridError error) {
                Log.e(tag, "leave mapping onError: " + error.getErrorMessage());
            }
        });
    }
}
