/*
 * Joins the Drive channel on the shared socket and forwards pushes to it. join obtains a socket
 * and builds the join payload from DriveJoinParams, which carries the channel API version. It then
 * creates the channel and reports JOINED or ERROR to internal observers. push needs that channel
 * to exist and be able to push, then relays the reply to the caller's PushCallback. A push before
 * any join fails through the callback, because both methods share the inherited channel field.
 */
package com.galvevik.vera.grid.channel.impl;

import android.util.Log;

import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelEvent;
import com.galvevik.vera.grid.channel.GridAuthChannel;
import com.galvevik.vera.grid.drive.DriveJoinParams;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.mapper.CommonJoinParamsMapper;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.galvevik.vera.grid.phoenix.Socket;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.text.MessageFormat;

public class DriveChannel extends GridAuthChannel {
    public static final String CHANNEL_NAME = "Summa.User.Api.Drive";
    /**
     * Sent in the join payload by way of getChannelApiVersion.
     */
    private static final String CHANNEL_VERSION = "2.0";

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
        // Without a socket no channel is created, and observers get the not-ready code 12000.
        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR,
                    ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        DriveJoinParams driveJoinPayload = new DriveJoinParams(getChannelApiVersion());
        // The mapper turns the params object into the JSON join payload handed to socket.chan.
        JsonNode payload = CommonJoinParamsMapper.MAP.toJson(driveJoinPayload);

        // The channel is stored before the join reply arrives, so a later push uses it whatever
        // the join outcome.
        channel = socket.chan(getName(), payload);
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
                            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope));
                        }
                    });
        } catch (IOException | IllegalStateException e) {
            // Failures thrown here never reach the receive handlers, so observers get the IO code
            // 12001 directly; an IllegalStateException is mapped to the same code.
            Log.e(tag, "join: ", e);
            notifyInternalObservers(ChannelEvent.ERROR,
                    ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    public void push(final String command, JsonNode payload, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        Log.v(tag, MessageFormat.format("We are about to channel [ PUSH ]: {0}", this));
        // Both guard failures use code 12000 and return without sending.
        if (channel == null) {
            Log.w(tag, MessageFormat.format("channel = [ {0} ]", channel));
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        } else if (!channel.canPush()) {
            Log.e(tag, MessageFormat.format("push() canPush = [{0}]", channel.canPush()));
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        }

        // The payload may be null here and is passed to channel.push unchanged; String.valueOf
        // below renders it as text for the log.
        Log.d(tag, MessageFormat.format("push() called with: command = [{0}], node = [{1}], callback = [{2}]",
                command, payload, callback));

        try {
            Log.d(tag, MessageFormat.format("push() called with: = [{0}]", String.valueOf(payload)));
            channel.push(command, payload)
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, MessageFormat.format("push() onOK onMessage() called with: envelope = [{0}]", envelope));
                            // The reply envelope is not passed on, so callers only learn of
                            // success.
                            callback.onSuccess();
                        }
                    })
                    .receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.e(tag, MessageFormat.format("push() onError onMessage() called with: envelope = [{0}]", envelope));
                            callback.onError(ErrorBuilder.transform(envelope));
                        }
                    });
        } catch (IOException e) {
            Log.e(tag, "push() called with: call ioException", e);
            // Uses 12001, which sets a failed send apart from a channel that was not ready
            // (12000).
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    protected String getErrorCode() {
        return "12000";
    }

    @Override
    protected String getIoErrorCode() {
        return "12001";
    }
}
