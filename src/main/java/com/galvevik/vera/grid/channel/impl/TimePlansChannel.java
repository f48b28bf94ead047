/*
 * Wraps the timeplans socket channel. join and forceJoin obtain a socket from the inherited
 * socketProvider, create the channel with the inherited join payload, and report the result to
 * internal observers as a JOINED or ERROR event. push queues its work on the inherited executor,
 * so the caller returns at once and the result arrives later through the PushCallback. push relies
 * on the channel field that join or forceJoin assigns, so a push made before any join reports the
 * channel error code.
 */
package com.galvevik.vera.grid.channel.impl;

import android.util.Log;

import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelEvent;
import com.galvevik.vera.grid.channel.GridAuthChannel;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.Socket;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class TimePlansChannel extends GridAuthChannel {


    /**
     * Topic name handed to socket.chan through getName, so both join paths and the log lines use
     * this value.
     */
    public static final String CHANNEL_NAME = "Summa.Switch.Api.Timeplans";


    public TimePlansChannel() {
        super();
        // Assigns the inherited tag field, so log lines from this channel carry this label.
        tag = "TimePlansChannel";
    }


    /**
     * Code placed in CHANNEL_ERROR errors when the socket is missing, or when the channel is not
     * created or cannot push.
     */
    protected String getErrorCode() {
        return "10100";
    }

    /**
     * Code used when join, forceJoin or push fail with an exception while talking to the socket.
     */
    protected String getIoErrorCode() {
        return "";
    }

    @Override
    public void onJoin(Envelope envelope) {
        super.onJoin(envelope);
    }

    @Override
    public void join() {
        Log.v(tag, "We are about to channel [ JOIN ]: " + getName());
        Socket socket = socketProvider.obtain();

        // A null socket stops the join before any channel is created, so the channel field keeps
        // whatever it held before.
        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        // Replaces any earlier channel object. The join payload comes from the superclass and is
        // not built here, unlike the management and room chat channels.
        channel = socket.chan(getName(), getJoinPayload());

        try {
            // Replies arrive asynchronously. An ok reply becomes a JOINED event carrying the reply
            // envelope, and an error reply becomes an ERROR event built from the envelope by
            // ErrorBuilder.transform.
            channel.join()
                .receive("ok", envelope -> {
                    Log.d(tag, "join() TimePlansChannel onMessage() called with: envelope = ["
                        + envelope.toString() + "]");
                    notifyInternalObservers(ChannelEvent.JOINED, envelope);
                })
                .receive("error", envelope -> notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope)));
        } catch (IOException | IllegalStateException e) {
            // An IOException from sending, or an IllegalStateException from the channel library,
            // becomes an ERROR event with the IO error code instead of reaching the caller.
            Log.e(tag, "join exception: ", e);
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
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

        // Everything below runs on the executor. The checks therefore see the channel as it is
        // when the task runs, not when push was called, and failures reach the callback rather
        // than the caller.
        executor.execute(() -> {
            if (channel == null) {
                Log.w(tag, "channel = [ null ]");
                callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
                return;
            }

            // A channel that exists but reports it cannot push is treated the same as a missing
            // one.
            if (!channel.canPush()) {
                Log.e(tag, "push() canPush = [" + channel.canPush() + "]");
                callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
                return;
            }

            Log.d(tag, "push() called with: command = [" + command + "], node = [" + node + "], callback = [" + callback + "]");

            try {
                if (node != null) {
                    Log.d(tag, "push() called with: = [" + node + "]");
                }
                channel.push(command, node)
                    .receive("ok", envelope -> {
                        Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
                        // A null callback is accepted on this branch, and the reply is then only
                        // logged.
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    })
                    .receive("error", envelope -> {
                        Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
                        if (callback != null) {
                            callback.onError(ErrorBuilder.transform(envelope));
                        }
                    });
            } catch (IOException e) {
                // Only IOException is caught here, and it is reported with the IO error code.
                Log.e(tag, "push() called with: call ioException", e);
                callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
            }
        });
    }

    /**
     * Follows the same steps as join but calls channel.forceJoin(true). On an exception it passes
     * the IO error code to observers as a plain value instead of wrapping it with ErrorBuilder.
     */
    public void forceJoin() {
        Log.v(tag, "We are about to channel [ JOIN ]: " + getName());
        Socket socket = socketProvider.obtain();

        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        channel = socket.chan(getName(), getJoinPayload());

        try {
            channel.forceJoin(true)
                .receive("ok", envelope -> {
                    Log.d(tag, "join() ReachChannel onMessage() called with: envelope = ["
                        + envelope.toString() + "]");
                    notifyInternalObservers(ChannelEvent.JOINED, envelope);
                })
                .receive("error", envelope -> notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope)));
        } catch (IOException | IllegalStateException e) {
            Log.e(tag, "join exception: ", e);
            notifyInternalObservers(ChannelEvent.ERROR, getIoErrorCode());
        }
    }
}
