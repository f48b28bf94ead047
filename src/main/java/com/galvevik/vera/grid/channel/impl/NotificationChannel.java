/*
 * Joins the user notification channel on the shared socket and relays pushes over it. join builds
 * the channel from the inherited join payload and reports JOINED or ERROR to internal observers.
 * push uses the channel that join stored and needs it to exist and be able to push. It then hands
 * the reply to the caller: EnvelopeCallback instances get the raw envelope, and other callbacks
 * get only success or a GridError.
 */
package com.galvevik.vera.grid.channel.impl;

import android.util.Log;

import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelEvent;
import com.galvevik.vera.grid.channel.GridAuthChannel;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.phoenix.Socket;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * Grid channel for user notifications.
 */
public class NotificationChannel extends GridAuthChannel {
    public static final String CHANNEL_NAME = "Summa.User.Api.Notification";
    private static final String CHANNEL_VERSION = "2.4";

    /**
     * Within this class it is used only by the exception log in join; the other logs use the
     * inherited tag field.
     */
    public static final String TAG = NotificationChannel.class.getSimpleName();

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

    @Override
    public String getChannelApiVersion() {
        return CHANNEL_VERSION;
    }

    @Override
    public void join() {
        Log.v(tag, MessageFormat.format("We are about to channel [ JOIN ]: {0}", getName()));

        Socket socket = socketProvider.obtain();
        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR,
                    ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        // The new channel replaces any earlier one held in the field.
        channel = socket.chan(getName(), getJoinPayload());
        try {
            channel.join()
                    .receive("ok", envelope -> {
                        Log.d(tag, "join() onMessage() called with: envelope");
                        notifyInternalObservers(ChannelEvent.JOINED);
                    })
                    .receive("error", envelope -> {
                        // Error replies become a GridError through ErrorBuilder.transform before
                        // observers see them.
                        notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope));
                    });
        } catch (IOException | IllegalStateException e) {
            // Exceptions from join never reach the receive handlers, so observers get code 11701
            // here.
            Log.e(TAG, "join: ", e);
            notifyInternalObservers(ChannelEvent.ERROR,
                    ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    public void push(final String command, JsonNode payload, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        Log.v(tag, MessageFormat.format("We are about to channel [ PUSH ]: {0}", this));

        // Guard failures report code 11700, and nothing is sent.
        if (channel == null) {
            Log.w(tag, MessageFormat.format("channel = [ {0} ]", channel));
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        } else if (!channel.canPush()) {
            Log.e(tag, MessageFormat.format("push() canPush = [{0}]", channel.canPush()));
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        }

        // The payload is left out of this log line.
        Log.d(tag, MessageFormat.format("push() called with: command = [{0}], callback = [{1}]",
                command, callback));

        try {
            channel.push(command, payload)
                    .receive("ok", envelope -> {
                        // Callers that need reply data implement EnvelopeCallback to receive the
                        // envelope; plain callbacks get only onSuccess().
                        if (callback instanceof EnvelopeCallback) {
                            ((EnvelopeCallback) callback).onSuccess(envelope);
                        } else {
                            callback.onSuccess();
                        }
                    })
                    .receive("error", envelope -> {
                        Log.e(tag, "push() onError onMessage()");
                        // An EnvelopeCallback gets the raw error envelope and must read it itself;
                        // other callbacks get a transformed GridError.
                        if (callback instanceof EnvelopeCallback) {
                            ((EnvelopeCallback) callback).onError(envelope);
                        } else {
                            callback.onError(ErrorBuilder.transform(envelope));
                        }
                    });
        } catch (IOException e) {
            Log.e(tag, "push() called with: call ioException", e);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    protected String getErrorCode() {
        return "11700";
    }

    @Override
    protected String getIoErrorCode() {
        return "11701";
    }
}
