/*
 * Connects the user to the Dialox channel on a shared socket and sends commands over it. Joining
 * starts in channelJoin rather than join. channelJoin runs on the executor and obtains a socket,
 * then attemptJoin makes up to eight tries. Each failed try queues retryWithDelay, which sleeps
 * and calls attemptJoin again with the count carried forward. Every method reads or replaces the
 * inherited channel field, so push and leave act on whichever channel the latest attempt created.
 */
package com.galvevik.vera.grid.channel.impl;

import android.util.Log;

import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelEvent;
import com.galvevik.vera.grid.channel.GridAuthChannel;
import com.galvevik.vera.grid.channel.SettingsEvent;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.phoenix.Socket;
import com.galvevik.vera.utils.common.interfaces.RegexUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.IOException;
import java.text.MessageFormat;

public class DialoxChannel extends GridAuthChannel {
    private static final String CHANNEL_NAME = "Summa.Pbx.Api.Dialox";
    /**
     * Counts tries, not retries: the first join plus up to seven retries.
     */
    private static final int MAX_JOIN_ATTEMPTS = 8;
    /**
     * The base delay is multiplied by the number of tries already made, so the waits grow 2 s, 4
     * s, and so on up to 14 s. That adds up to 56 s of waiting before the eighth try.
     */
    private static final long RETRY_DELAY_MS = 2000L;

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

    @Override
    public String getChannelApiVersion() {
        return "1.0";
    }

    /**
     * Joining this channel goes through channelJoin, which takes its join payload from the caller;
     * this override does nothing.
     */
    @Override
    public void join() {
    }

    @Override
    public void push(String command, JsonNode payload, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        Log.v(tag, MessageFormat.format("We are about to channel [ PUSH ]: {0}", this));

        // Both guards report through the callback instead of throwing, so a caller learns that
        // nothing was sent only from the callback.
        if (channel == null) {
            Log.w(tag, MessageFormat.format("channel = [ {0} ]", channel));
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        } else if (!channel.canPush()) {
            Log.e(tag, MessageFormat.format("push() canPush = [{0}]", channel.canPush()));
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            return;
        }

        // A null payload is refused before anything is sent, and any logged payload passes through
        // maskSensitiveData first.
        if (payload != null) {
            Log.d(tag, MessageFormat.format("push() called with: command = [{0}], node = [{1}], callback = [{2}]",
                    command, RegexUtils.maskSensitiveData(payload.toString()), callback));
            try {
                Log.d(tag, MessageFormat.format("push() payload = [{0}]", RegexUtils.maskSensitiveData(payload.toString())));
                channel.push(command, payload)
                        .receive("ok", envelope -> {
                            Log.d(tag, MessageFormat.format("push() onOK onMessage() called with: envelope = [{0}]", envelope));
                            // EnvelopeCallback callers get the raw reply envelope; plain
                            // PushCallbacks get only success or a GridError built by
                            // ErrorBuilder.transform.
                            if (callback instanceof EnvelopeCallback) {
                                ((EnvelopeCallback) callback).onSuccess(envelope);
                            } else {
                                callback.onSuccess();
                            }
                        })
                        .receive("error", envelope -> {
                            Log.e(tag, MessageFormat.format("push() onError onMessage() called with: envelope = [{0}]", envelope));
                            if (callback instanceof EnvelopeCallback) {
                                ((EnvelopeCallback) callback).onError(envelope);
                            } else {
                                callback.onError(ErrorBuilder.transform(envelope));
                            }
                        });
            } catch (IOException e) {
                // A send that throws never reaches the receive handlers, so the callback is told
                // here instead.
                Log.e(tag, "push() called with: call ioException", e);
                callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
            }
        } else {
            Log.e(tag, "push() called with: null json node");
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, "push() called with: null json node"));
        }
    }

    @Override
    protected String getErrorCode() {
        return "";
    }

    @Override
    protected String getIoErrorCode() {
        return "";
    }

    /**
     * Join the authenticated Channel for user.
     *
     * @param payload The Channel's join payload.
     */
    public void channelJoin(JsonNode payload) {
        Log.v(tag, MessageFormat.format("We are about to channel [ JOIN ]: {0}", getName()));
        // The whole join runs on the executor, so channelJoin returns at once and results arrive
        // only through internal observers.
        executor.execute(() -> {
            // Closes the previous channel so that a rejoin does not leave it open alongside the
            // new one.
            if (channel != null) {
                channel.close();
            }

            Socket socket = socketProvider.obtain();
            if (socket == null) {
                notifyInternalObservers(ChannelEvent.ERROR,
                        ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
                Log.e(tag, "Socket is null.");
                return;
            }

            // Starts at attempt 0, which attemptJoin turns into try #1.
            attemptJoin(socket, payload, 0, MAX_JOIN_ATTEMPTS);
        });
    }

    /**
     * Makes try number attempt + 1 on a newly created channel. On an error reply or an IOException
     * it schedules another try while currentTry is below maxAttempts. For example, with
     * maxAttempts 8, a failure on try 3 schedules try 4 after 6 s, while a failure on try 8
     * reports the error to observers.
     */
    private void attemptJoin(Socket socket, JsonNode payload, int attempt, int maxAttempts) {
        int currentTry = attempt + 1;
        Log.d(tag, "Attempting channel join, try #" + currentTry);

        // Each try gets a new channel object, so the one from a failed try is closed first.
        if (channel != null) {
            channel.close();
        }

        channel = socket.chan(getName(), payload);
        try {
            channel.join()
                    .receive("ok", env -> {
                        Log.d(tag, "join() success: " + env);
                        notifyInternalObservers(ChannelEvent.JOINED);
                    })
                    .receive("error", env -> {
                        Log.e(tag, "join() error: " + env);
                        if (currentTry < maxAttempts) {
                            retryWithDelay(socket, payload, currentTry, maxAttempts);
                        } else {
                            notifyInternalObservers(SettingsEvent.ERROR, ErrorBuilder.transform(env));
                        }
                    });
        } catch (IOException e) {
            Log.e(tag, "join exception on attempt " + currentTry, e);
            if (currentTry < maxAttempts) {
                retryWithDelay(socket, payload, currentTry, maxAttempts);
            } else {
                notifyInternalObservers(SettingsEvent.ERROR,
                        ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
            }
        }
    }

    /**
     * Queues a task that sleeps RETRY_DELAY_MS times attempt, then calls attemptJoin with the same
     * attempt value, which becomes the next try number. The sleep holds an executor thread while
     * it waits.
     */
    private void retryWithDelay(Socket socket, JsonNode payload, int attempt, int maxAttempts) {
        executor.execute(() -> {
            try {
                Thread.sleep(RETRY_DELAY_MS * attempt);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and drops the retry; observers get no error in this
                // case.
                Thread.currentThread().interrupt();
                return;
            }
            attemptJoin(socket, payload, attempt, maxAttempts);
        });
    }

    /**
     * Leave the Channel for user.
     */
    public void leave() {
        // Sends the leave only when the channel can push; otherwise leave does nothing and no
        // callback runs.
        if (channel != null && channel.canPush()) {
            // The leave goes through push, so its outcome is only logged.
            push("phx_leave", JsonNodeFactory.instance.objectNode(), new PushCallback() {
                @Override
                public void onSuccess() {
                    Log.d(tag, "onSuccess: [ LEAVE ]");
                }

                @Override
                public void onError(GridError gridError) {
                    Log.e(tag, "onError: [ LEAVE ] " + gridError.getErrorMessage());
                }
            });
        }
    }
}
