/*
 * Joins the server channel named by CHANNEL_NAME over the socket that socketProvider hands out,
 * and pushes commands on it. join() stores the new channel in the inherited channel field, and
 * push() later reads that field on the executor, so join must run before a push can succeed; until
 * then push reports a channel error. Join results reach internal observers as JOINED or ERROR
 * events, while push results go only to the caller's PushCallback. An error whose code is 11802
 * makes the channel push a leave command.
 */
package com.galvevik.vera.grid.channel.impl;

import android.util.Log;

import com.galvevik.vera.grid.base.EmptyJoinParams;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelEvent;
import com.galvevik.vera.grid.channel.GridChannel;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.mapper.EmptyJoinParamsMapper;
import com.galvevik.vera.grid.phoenix.Socket;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class AlerterChannel extends GridChannel {
    static final String CHANNEL_NAME = "Summa.Switch.Api.Alerter";

    /**
     * If no socket is available, reports a CHANNEL_ERROR with code 10800 and stops; otherwise
     * creates the channel with a join payload carrying API version 1.0. The ok reply envelope is
     * forwarded to observers with JOINED, an error reply becomes a GridError through
     * ErrorBuilder.transform, and an exception while sending the join yields code 10801.
     */
    @Override
    public void join() {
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
                    .receive("ok", envelope -> {
                        Log.d(tag, "onMessage() called with: envelope = [" + envelope.toString() + "]");

                        notifyInternalObservers(ChannelEvent.JOINED, envelope);
                    })
                    .receive("error", envelope -> {
                        Log.d(tag, "onMessage: join error " + envelope.toString());
                        notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope));
                    });
        } catch (IOException | IllegalStateException e) {
            Log.e(tag, "register: join io exception", e);
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    protected String getErrorCode() {
        return "10800";
    }

    @Override
    protected String getIoErrorCode() {
        return "10801";
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

    @Override
    public String getChannelApiVersion() {
        return "1.0";
    }

    /**
     * The base handling runs first, then only code 11802 triggers leave(). For example, an
     * incoming error coded 11802 causes a phx_leave push, while one coded 10800 does not.
     */
    @Override
    public void onError(GridError error) {
        super.onError(error);
        if (error.getErrorCode().equals("11802")) {
            leave();
        }
    }

    /**
     * Returns at once and does the work on the executor, so the callback runs later, on the
     * executor's thread or on whichever thread delivers the reply. A missing channel, or one that
     * cannot push, yields code 10800; an IOException while sending yields 10801.
     */
    @Override
    public void push(final String command, final JsonNode node, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        Log.v(tag, "We are about to channel [ PUSH ]: " + this);

        executor.execute(() -> {
            if (channel == null) {
                Log.w(tag, "channel = [ null ]");
                callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
                return;
            }

            if (!channel.canPush()) {
                Log.e(tag, "push() canPush = [" + channel.canPush() +"]");
                callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
                return;
            }

            Log.d(tag, "push() called with: command = [" + command + "], node = [" + node +"]"
                    + ", callback = [" + callback + "]");


            try {
                // node may be null, as leave() passes it, so it is logged only when present.
                if (node != null) {
                    Log.d(tag, "push() called with: = [" + node + "]");
                }
                channel.push(command, node)
                        .receive("ok", envelope -> {
                            Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
                            callback.onSuccess();

                        })
                        .receive("error", envelope -> {
                            Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
                            callback.onError(ErrorBuilder.transform(envelope));
                        });
            } catch (IOException e) {
                Log.e(tag, "push() called with: call ioException", e);
                callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
            }
        });
    }

    /**
     * Sends phx_leave with no payload through push(), so it goes through the same checks and the
     * same executor as other pushes; the outcome is only logged.
     */
    public void leave() {
        push("phx_leave", null, new PushCallback() {
            @Override
            public void onSuccess() {
                Log.d(tag, "onSuccess: leave alerter");
            }

            @Override
            public void onError(GridError error) {
                Log.e(tag, "leave alerter onError: " + error.getErrorMessage());
            }
        });
    }
}
