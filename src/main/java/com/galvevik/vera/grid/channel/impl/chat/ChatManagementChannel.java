/*
 * Manages the meeting management socket channel. join builds its own payload from the API version
 * through ChatManagementJoinParamsMapper, not the inherited payload, and reports JOINED or ERROR
 * to internal observers. push runs on the caller's thread, unlike the timeplans channel, and hands
 * the reply envelope to callbacks that implement EnvelopeCallback. Both methods share the channel
 * field, which join assigns.
 */
package com.galvevik.vera.grid.channel.impl.chat;

import android.util.Log;

import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelEvent;
import com.galvevik.vera.grid.channel.GridAuthChannel;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.Socket;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class ChatManagementChannel extends GridAuthChannel {

    private static final String CHANNEL_NAME = "Summa.Meeting.Api.Manage";

    /**
     * Hides the inherited tag field. Code in this class logs under the simple class name, while
     * inherited methods keep using the inherited field.
     */
    private final String tag = this.getClass().getSimpleName();

    @Override
    public void join() {

        Socket socket = socketProvider.obtain();

        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        // The payload carries only the version, so the server receives an object whose single
        // version field is 4.0, taken from getChannelApiVersion.
        ChatManagementJoinParams joinParams = new ChatManagementJoinParams(getChannelApiVersion());

        channel = socket.chan(getName(), ChatManagementJoinParamsMapper.MAP.toJson(joinParams));

        try {
            channel.join()
                .receive("ok", envelope -> {
                    Log.d(tag, "join() onMessage() called with: envelope = ["
                        + envelope.toString() + "]");
                    notifyInternalObservers(ChannelEvent.JOINED, envelope);
                })
                .receive("error", envelope -> notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.SERVER_ERROR, getErrorCode())));
        } catch (IOException | IllegalStateException e) {
            // An IOException or IllegalStateException raised while joining becomes an ERROR event
            // with the IO error code.
            Log.e(tag, "join exception: ", e);
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    public void push(final String command, final JsonNode node, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {

        // These checks run on the caller's thread, so a missing or non-pushable channel reaches
        // the callback before push returns.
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
                .receive("ok", envelope -> {
                    Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");

                    // Callbacks that also implement EnvelopeCallback receive the server reply. A
                    // plain PushCallback only learns that the push succeeded.
                    if (callback instanceof EnvelopeCallback) {
                        ((EnvelopeCallback) callback).onSuccess(envelope);
                    } else {
                        callback.onSuccess();
                    }
                })
                .receive("error", envelope -> {
                    Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
                    // Error replies always go through ErrorBuilder.transform here, even for an
                    // EnvelopeCallback, unlike in ChatRoomChannel.
                    callback.onError(ErrorBuilder.transform(envelope));
                });
        } catch (IOException e) {
            Log.e(tag, "push() called with: call ioException", e);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

    @Override
    public String getChannelApiVersion() {
        // Written into the join payload by the mapper.
        return "4.0";
    }

    @Override
    protected String getErrorCode() {
        // Used for a missing socket or channel, a channel that cannot push, and server error
        // replies to join.
        return "11307";
    }

    @Override
    protected String getIoErrorCode() {
        // Used when join or push throws while talking to the socket.
        return "11309";
    }
}
