/*
 * Joins the settings channel, keeps a shared SettingsStateProvider in step with server events and
 * tells internal observers about the result. join builds the channel with the API version in its
 * join params and attaches the event handlers before sending the join. A settings_list event
 * replaces the stored state, while a no_diff event only reads it back. Both paths end in
 * notifyInternalObservers(), which may raise JOINED and then publishes SETTINGS_STATE with the
 * current settings. push runs on the calling thread and requires a non-null callback and node.
 */
package com.galvevik.vera.grid.channel.impl;

import android.util.Log;

import com.galvevik.vera.grid.ConnectionManager;
import com.galvevik.vera.grid.base.CommonJoinParams;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelEvent;
import com.galvevik.vera.grid.channel.ChannelListener;
import com.galvevik.vera.grid.channel.GridChannel;
import com.galvevik.vera.grid.channel.SettingsEvent;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.mapper.CommonJoinParamsMapper;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.galvevik.vera.grid.phoenix.Socket;
import com.galvevik.vera.grid.settings.SettingsMapper;
import com.galvevik.vera.grid.settings.SettingsState;
import com.galvevik.vera.grid.settings.SettingsStateProvider;
import com.galvevik.vera.grid.settings.SettingsStateProviderCallback;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * Extends GridChannel directly; channel, socketProvider and tag come from the superclass.
 */
public class SettingsChannel extends GridChannel {

    /**
     * Also returned by getName() and used as the topic when the socket creates the channel.
     */
    public static final String CHANNEL_NAME = "Summa.User.Api.Settings";
    public static final String ON_SETTINGS_LIST = "settings_list";
    public static final String ON_SETTINGS_DIFF = "settings_diff";
    public static final String ON_SETTINGS_NO_DIFF = "no_diff";
    public static final String ON_SETTINGS_STATE = "settings_state";

    @Override
    public void onError(GridError error) {
        // Errors are routed as SettingsEvent.ERROR, the same event that join uses for failed
        // replies and exceptions.
        Log.d(tag, "onError() called with: error = [" + error + "]");
        notifyInternalObservers(SettingsEvent.ERROR, error);
    }

    @Override
    public void join() {
        Log.v(tag, "We are about to channel [ JOIN ]: " + getName());

        Socket socket = socketProvider.obtain();
        // With no socket, the channel field keeps its previous value and observers get
        // ChannelEvent.ERROR with the channel code.
        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        CommonJoinParams params = new CommonJoinParams(getChannelApiVersion());

        try {
            // Channel creation is inside the try, so an IOException or IllegalStateException from
            // it, from registerStateApi or from join becomes SettingsEvent.ERROR with the I/O
            // code.
            channel = socket.chan(getName(), CommonJoinParamsMapper.MAP.toJson(params));
            // Handlers are attached before the join is sent, so settings events pushed right after
            // the join reply already have a listener.
            registerStateApi();
            // An ok join reply is only logged; JOINED comes later from notifyInternalObservers(),
            // once settings have been handled.
            channel.join()
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "join() onMessage() called with: envelope = [" + envelope.toString() + "]");
                        }
                    })
                    .receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            notifyInternalObservers(SettingsEvent.ERROR, ErrorBuilder.transform(envelope));
                        }
                    });
        } catch (IOException | IllegalStateException e) {
            Log.e(tag, "join exception: ", e);
            notifyInternalObservers(SettingsEvent.ERROR,  ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }

    }

    /**
     * Needs channel to be set already, so it is called from join only after chan.
     */
    private void registerStateApi() {
        channel.on(ON_SETTINGS_LIST, envelope -> {
            Log.d(tag, "ON_SETTINGS_LIST called with: envelope = [" + envelope + "]");
            SettingsState state = SettingsMapper.MAP.fromJson(envelope.getPayload());
            // A payload that the mapper cannot turn into state (a null result) is dropped, and
            // observers are not told.
            if (state == null) {
                Log.e(tag, "Received invalid state, skipping insertion.");
                return;
            }
            // Replaces the whole stored state rather than merging, and observers are notified only
            // after the provider reports success.
            SettingsStateProvider.INSTANCE.replaceSettings(state, new SettingsStateProviderCallback() {
                @Override
                public void onSuccess(SettingsState state) {
                    Log.d(tag, "Settings replaced successfully.");
                    notifyInternalObservers();
                }

                @Override
                public void onError() {
                    // state here is the received state from the enclosing handler; on failure no
                    // observer is notified.
                    Log.e(tag, "Failed to replace settings state: " + state);
                }
            });
        });

        channel.on(ON_SETTINGS_NO_DIFF, envelope -> {
            Log.d(tag, "ON_SETTINGS_NO_DIFF called with: envelope = [" + envelope + "]");
            // No state needs replacing, but the read confirms the provider is usable before
            // observers are notified; its result is not passed on, because
            // notifyInternalObservers() reads again through getSettingsState().
            SettingsStateProvider.INSTANCE.getSettings(new SettingsStateProviderCallback() {
                @Override
                public void onSuccess(SettingsState settingsState) {
                    notifyInternalObservers();
                }

                @Override
                public void onError() {
                    Log.e(tag, "Failed to fetch settings on no diff.");
                }
            });
        });
    }

    /**
     * A synchronous read from the shared provider; this is the value sent with SETTINGS_STATE.
     */
    public SettingsState getSettingsState() {
        return SettingsStateProvider.INSTANCE.getSettings();
    }

    @Override
    protected void handleEvent(ChannelEvent event, ChannelListener listener, Object[] data) {
        super.handleEvent(event, listener, data);
    }

    @Override
    protected String getErrorCode() {
        return "10200";
    }

    @Override
    protected String getIoErrorCode() {
        return "10201";
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

    @Override
    public String getChannelApiVersion() {
        // Sent in the CommonJoinParams built by join.
        return "2.1";
    }

    @Override
    public void push(String command, JsonNode node, PushCallback callback) {
        // Runs on the calling thread. callback is dereferenced on every path without a null check,
        // so callers must pass one.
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
            // node.toString() requires a non-null node.
            Log.d(tag, "push() called with: = [" + node.toString() + "]");
            channel.push(command, node)
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
                            // Only the argument-free onSuccess is called, so an EnvelopeCallback
                            // never receives the reply envelope here.
                            callback.onSuccess();
                        }
                    })
                    .receive("error", (Envelope envelope) -> {
                        Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
                        callback.onError(ErrorBuilder.transform(envelope));
                    });
        } catch (IOException e) {
            Log.e(tag, "push() called with: call ioException", e);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    /**
     * Called after each settings update. JOINED is sent only when a ConnState dependency exists
     * and is not CONNECTED; with null or CONNECTED it is skipped. SETTINGS_STATE with the current
     * settings is sent in every case.
     */
    private void notifyInternalObservers() {
        ConnectionManager.ConnState connState = (ConnectionManager.ConnState) getDependency(ConnectionManager.ConnState.class);
        if (connState != null && connState != ConnectionManager.ConnState.CONNECTED) {
            notifyInternalObservers(SettingsEvent.JOINED);
        }
        notifyInternalObservers(SettingsEvent.SETTINGS_STATE, getSettingsState());
    }
}
