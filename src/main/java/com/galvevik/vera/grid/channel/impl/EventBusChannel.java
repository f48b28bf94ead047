/*
 * Joins the EventBus channel on the shared socket and relays pushes over it. join creates the
 * channel from the inherited join payload and reports JOINED or ERROR to internal observers. push
 * checks the channel, then passes the server reply to the caller's PushCallback. Errors delivered
 * to onError go to the same internal observers as ChannelEvent.ERROR, so listeners see join
 * failures and other reported errors through one event.
 */
package com.galvevik.vera.grid.channel.impl;

import android.util.Log;

import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelEvent;
import com.galvevik.vera.grid.channel.GridAuthChannel;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.galvevik.vera.grid.phoenix.Socket;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.text.MessageFormat;

public class EventBusChannel extends GridAuthChannel {
    public static final String CHANNEL_NAME = "Summa.User.Api.EventBus";
    private static final String CHANNEL_VERSION = "1.0";

    /**
     * Does not call the inherited handler: every GridError received here is logged and re-sent to
     * internal observers as a channel error, and nothing else happens.
     */
    @Override
    public void onError(GridError error) {
        Log.d(tag, MessageFormat.format("onError() called with: error = [{0}]", error));
        notifyInternalObservers(ChannelEvent.ERROR, error);
    }

    @Override
    protected String getErrorCode() {
        // Used when there is no socket, or the channel is missing or cannot push.
        return "12300";
    }

    @Override
    protected String getIoErrorCode() {
        // Used when joining or sending throws an exception.
        return "12301";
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
    public void join() {
        Log.v(tag, MessageFormat.format("We are about to channel [ JOIN ]: {0}", getName()));

        // A null socket stops the join before any channel is created, leaving the channel field as
        // it was.
        final Socket socket = socketProvider.obtain();
        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR,
                    ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        // getJoinPayload comes from GridAuthChannel, and the new channel replaces any earlier one
        // held in the field.
        channel = socket.chan(getName(), getJoinPayload());
        try {
            channel.join()
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, MessageFormat.format("join() onMessage() called with: envelope = [{0}]", envelope.toString()));
                            notifyInternalObservers(ChannelEvent.JOINED);
                        }
                    })
                    .receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.e(tag, MessageFormat.format("join() error onMessage() called with: envelope = [{0}]", envelope.toString()));
                            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope));
                        }
                    });
        } catch (IOException | IllegalStateException e) {
            // Exceptions from join skip the receive handlers, so observers are told here, using
            // the IO code 12301.
            Log.e(tag, "join exception: ", e);
            notifyInternalObservers(ChannelEvent.ERROR,
                    ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    public void push(final String command, JsonNode payload, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        Log.v(tag, MessageFormat.format("We are about to channel [ PUSH ]: {0}", this));

        // A push with no channel, or while the channel cannot push, fails through the callback
        // with 12300 and sends nothing.
        if (channel == null) {
            Log.w(tag, MessageFormat.format("push() channel = [ {0} ]", channel));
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
            // Only the reply status is passed on: success carries no envelope, and an error
            // envelope becomes a GridError through ErrorBuilder.transform.
            channel.push(command, payload)
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, MessageFormat.format("push() onOK onMessage() called with: envelope = [{0}]", envelope));
                            callback.onSuccess();
                        }
                    }).receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.e(tag, MessageFormat.format("push() onError onMessage() called with: envelope = [{0}]", envelope));
                            callback.onError(ErrorBuilder.transform(envelope));
                        }
                    });
        } catch (IOException e) {
            Log.e(tag, "push() called with: call ioException", e);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }
}
