/*
 * Drives the SIP installation lifecycle over an authenticated channel: it joins, then pushes
 * install, register, unregister, uninstall, link and unlink commands. joinAndExecute builds a
 * fresh channel, joins it, stores the join reply payload encrypted and only then sends the
 * requested command. install stores the username and password from the server's reply, and
 * uninstall removes them, both through DataStoreManager. The install, register, unregister and
 * uninstall wrappers report failures to internal observers as ChannelEvent.ERROR and also log a
 * non-fatal. link only relays the result to its caller, and unlink discards it.
 */
package com.galvevik.vera.grid.channel.impl;

import android.util.Log;

import com.galvevik.vera.grid.base.EmptyJoinParams;
import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelEvent;
import com.galvevik.vera.grid.channel.GridAuthChannel;
import com.galvevik.vera.grid.channel.ProfileEvent;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.mapper.EmptyJoinParamsMapper;
import com.galvevik.vera.grid.mapper.UmcInstallationMapper;
import com.galvevik.vera.grid.mapper.UmcInstallationPayloadMapper;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.galvevik.vera.grid.phoenix.Socket;
import com.galvevik.vera.grid.sip.SipCredentials;
import com.galvevik.vera.grid.utils.LogNonFatalsHelper;
import com.galvevik.vera.utils.common.preferences.DataStoreManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * push dereferences callback on its failure paths without a null check, so every caller in this
 * class passes one.
 */
public class SipInstallationChannel extends GridAuthChannel {

    public final static String CHANNEL_NAME = "Summa.Switch.Api.UmcInstallation";
    /**
     * Static, so it is shared by all instances, and it is used only to log the gap between
     * joinAndExecute calls. It starts at 0, so the first logged gap equals the current epoch time
     * in milliseconds.
     */
    private static long lastJoinMilliseconds = 0;
    private final int numberOfRetries = 3;

    public SipInstallationChannel() {
        // Replaces the inherited tag so log lines carry a fixed name.
        this.tag ="SipInstallationChannel";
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
    public void join () {
        Log.v(tag, "We are about to channel [ JOIN ]: " + getName());

        Socket socket = socketProvider.obtain();
        // With no socket, observers get ChannelEvent.ERROR and any existing channel is left in
        // place.
        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        EmptyJoinParams params = new EmptyJoinParams(getChannelApiVersion());

        // Channel creation is outside the try; only IOException or IllegalStateException from join
        // is turned into ProfileEvent.ERROR.
        channel = socket.chan(getName(), EmptyJoinParamsMapper.MAP.toJson(params));
        try {
            channel.join()
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "join() onMessage() called with: envelope = [" + envelope.toString() + "]");
                            // Stored synchronously before JOINED is raised, so the payload is
                            // already saved when observers react.
                            DataStoreManager.putEncryptedStringSync("pref_sub_link", envelope.getPayload().toString());
                            notifyInternalObservers(ChannelEvent.JOINED);
                        }
                    })
                    .receive("error", new IMessageCallback() {

                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "onMessage: " + String.valueOf(envelope));
                            // Join error replies use ProfileEvent.ERROR, while a missing socket
                            // uses ChannelEvent.ERROR.
                            notifyInternalObservers(ProfileEvent.ERROR, ErrorBuilder.transform(envelope));
                        }
                    });
        } catch (IOException | IllegalStateException e) {
            Log.e(tag, "join exception: ", e);
            notifyInternalObservers(ProfileEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    /**
     * Builds and joins a new channel, replacing the field, then sends command only after an ok
     * join reply; on a join error nothing is sent. For example, joinAndExecute("install", a)
     * joins, saves the payload, pushes install, and runs a once the credentials are saved.
     */
    public void joinAndExecute (String command, Runnable action) {

        Log.v(tag, "Time between joins " + (System.currentTimeMillis() - lastJoinMilliseconds));
        // Set before the socket check, so a call that fails for lack of a socket still resets the
        // gap.
        lastJoinMilliseconds = System.currentTimeMillis();
        AtomicInteger retries = new AtomicInteger();
        Log.v(tag, "We are about to channel [ JOIN ]: " + getName());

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
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "join() onMessage() called with: envelope = [" + envelope.toString() + "]");
                            DataStoreManager.putEncryptedStringSync("pref_sub_link", envelope.getPayload().toString());
                            // link_msub and unlink_msub are not sent by name. action runs directly
                            // if it is non-null, and any push for these commands must happen
                            // inside it.
                            if(Objects.equals(command, "link_msub")||Objects.equals(command, "unlink_msub")){
                                Log.i(tag, "on join Success -> execute " + command);
                                if(action!=null) action.run();
                                return;
                            }
                            // Runs after the payload is saved, so the command goes out on the
                            // channel that was just joined.
                            executePendingCommand(command, action);
                        }
                    })
                    .receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(Envelope envelope) {
                            Log.d(tag, "onMessage: " + String.valueOf(envelope));
                            notifyInternalObservers(ProfileEvent.ERROR, ErrorBuilder.transform(envelope));
                            retries.get();
                        }
                    });
        } catch (IOException | IllegalStateException e) {
            Log.e(tag, "join exception: ", e);
            notifyInternalObservers(ProfileEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    /**
     * Sends an empty object. On success the credentials from the payload are saved and then action
     * runs. If saving throws GeneralSecurityException, action does not run and observers are
     * notified of a channel error.
     */
    public void install (Runnable action) {
        // EnvelopeCallback is needed because the credentials come from the reply payload, and a
        // plain PushCallback.onSuccess gets no envelope.
        push("install", new ObjectMapper().createObjectNode(), new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                // The payload carries the SIP credentials, so it is not logged
                Log.d(tag, "install() onMessage() success");
                // The mapper's result is used without a null check; saveSipCredentials reads both
                // of its fields.
                final SipCredentials credentials = UmcInstallationPayloadMapper.mapSIPUser(envelope.getPayload());

                try {
                    // If either credential field is empty, nothing is stored and no error is
                    // raised, yet action still runs.
                    saveSipCredentials(credentials);
                    if (action != null) {
                        action.run();
                    }
                } catch (GeneralSecurityException e) {
                    Log.e(tag, "Saving sip credentials failed: " + e.getMessage());
                    notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(tag, "onError: " + error);
                // onError(GridError) only receives push's own failures (no channel, cannot push,
                // IOException), because error replies go to onError(Envelope); they are all
                // reported as a SERVER_ERROR with a fixed code.
                notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.SERVER_ERROR, "13002"));
                LogNonFatalsHelper.log(SipInstallationChannel.class, "register", new IllegalStateException("UMC register failed"));
            }

            @Override
            public void onError(Envelope envelope) {
                // Server error replies are passed on transformed, so they keep the server's
                // details.
                notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope));
                LogNonFatalsHelper.log(SipInstallationChannel.class, "register", new IllegalStateException("UMC register failed."));
            }
        });
    }

    /**
     * Success is only logged; unlike install, there is no action and nothing is stored.
     */
    public void register () {
        push("register", new ObjectMapper().createObjectNode(), new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                Log.d(tag, "register() onMessage() success with: envelope = [" + envelope.toString() + "]");
            }

            @Override
            public void onError(GridError error) {
                Log.e(tag, "onError: " + error);
                notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.SERVER_ERROR, "13003"));
                LogNonFatalsHelper.log(SipInstallationChannel.class, "register", new IllegalStateException("UMC register failed"));
            }

            @Override
            public void onError(Envelope envelope) {
                notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope));
                LogNonFatalsHelper.log(SipInstallationChannel.class, "register", new IllegalStateException("UMC register failed."));
            }
        });
    }

    public void unregister() {
        push("unregister", new ObjectMapper().createObjectNode(), new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                Log.d(tag, "unregister() onMessage() success with: envelope = [" + envelope.toString() + "]");
            }

            @Override
            public void onError(GridError error) {
                Log.e(tag, "onError: " + error);
                // Each wrapper uses its own fixed code for local push failures, so the code shows
                // which command failed.
                notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.SERVER_ERROR, "13004"));
                LogNonFatalsHelper.log(SipInstallationChannel.class, "unregister", new IllegalStateException("UMC unregister failed"));
            }

            @Override
            public void onError(Envelope envelope) {
                notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope));
                LogNonFatalsHelper.log(SipInstallationChannel.class, "unregister", new IllegalStateException("UMC unregister failed."));
            }
        });
    }

    public void uninstall() {
        push("uninstall", new ObjectMapper().createObjectNode(), new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                Log.d(tag, "uninstall() onMessage() success with: envelope = [" + envelope.toString() + "]");
                // Credentials are removed only after the server acknowledges; on an error reply or
                // a local failure they stay stored.
                clearSipCredentials();
            }

            @Override
            public void onError(GridError error) {
                Log.e(tag, "onError: " + error);
                notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.SERVER_ERROR, "13005"));
                LogNonFatalsHelper.log(SipInstallationChannel.class, "uninstall", new IllegalStateException("UMC install failed"));
            }

            @Override
            public void onError(Envelope envelope) {
                notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope));
                LogNonFatalsHelper.log(SipInstallationChannel.class, "uninstall", new IllegalStateException("UMC install failed."));
            }
        });
    }

    @Override
    public void push(final String command, final JsonNode node, final PushCallback callback) {
        Log.v(tag, "We are about to channel [ PUSH ]: " + this);

        // Runs synchronously on the caller's thread, with no executor.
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
            channel.push(command, node)
                    .receive("ok", (Envelope envelope) -> {
                        // Replies may carry SIP credentials, so the envelope is not logged
                        Log.d(tag, "push() onOK onMessage() called with: command = [" + command + "]");
                        // All the wrappers above pass an EnvelopeCallback and receive the
                        // envelope; link and unlink pass a plain PushCallback and get onSuccess().
                        if (callback instanceof EnvelopeCallback) {
                            ((EnvelopeCallback) callback).onSuccess(envelope);
                            return;
                        }
                        callback.onSuccess();
                    })
                    .receive("error", (Envelope envelope) -> {
                        Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
                        if (callback instanceof EnvelopeCallback) {
                            ((EnvelopeCallback) callback).onError(envelope);
                            return;
                        }
                        callback.onError(ErrorBuilder.transform(envelope));
                    });
        } catch (IOException e) {
            Log.e(tag, "push() called with: call ioException", e);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    public void leave () {
        // Sends phx_leave with a null payload only when the channel exists and can push; otherwise
        // nothing is sent and no callback runs. The channel field is not cleared afterwards.
        if (channel != null && channel.canPush()) {
            push("phx_leave", null, new PushCallback() {
                @Override
                public void onSuccess() {
                    Log.d(tag, "onSuccess: [ LEAVE ]");
                }

                @Override
                public void onError(GridError error) {
                    Log.e(tag, "onError: [ LEAVE ] " + error.getErrorMessage());
                }
            });
        }
    }

    /**
     * False while channel is null, so callers can check before push instead of getting a channel
     * error.
     */
    public boolean canPush() {
        return channel != null && channel.canPush();
    }

    @Override
    protected String getErrorCode() {
        return "13000";
    }

    @Override
    protected String getIoErrorCode () {
        return "13001";
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
    }

    /**
     * Only install receives action; for unregister, uninstall, phx_leave and register it is
     * ignored. Any other name matches no case, so nothing is pushed and action never runs.
     */
    private void executePendingCommand(String command, Runnable action) {
        switch (command) {
            case "unregister":
                unregister();
                break;
            case "uninstall":
                uninstall();
                break;
            case "phx_leave":
                leave();
                break;
            case "register":
                register();
                break;
            case "install":
                install(action);
        }
    }

    /**
     * The mapper builds the payload from msub, linkStrategy and name. Success and failure go
     * unchanged to callback, which must be non-null, and observers are not notified.
     */
    public void link(final String msub, String linkStrategy, String name, final PushCallback callback) {
        push("link_msub", UmcInstallationMapper.mapLinkMSubToJsonNode(msub, linkStrategy, name),
                new PushCallback() {
                    @Override
                    public void onSuccess() {
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(GridError error) {
                        callback.onError(error);
                    }
                });
    }

    /**
     * Both callbacks are empty, so the result of the unlink push is neither logged nor reported.
     */
    public void unlink(String msub) {
        push("unlink_msub", UmcInstallationMapper.mapUnlinkMSubToJsonNode(msub),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(GridError error) {

                    }
                });

    }

    private void saveSipCredentials(SipCredentials credentials) throws GeneralSecurityException {
        // Both fields must be non-empty, or nothing is written; for example, an empty password
        // leaves any earlier stored pair untouched.
        if (credentials.getUmcChannel().isEmpty() || credentials.getPassword().isEmpty()) {
            return;
        }

        DataStoreManager.putEncryptedStringSync("pref_sip_username", credentials.getUmcChannel());
        DataStoreManager.putEncryptedStringSync("pref_sip_password", credentials.getPassword());
    }

    private void clearSipCredentials() {
        Log.d(tag, "clearSipCredentials()");
        // Only the two credential keys are removed; the pref_sub_link value saved on join stays.
        DataStoreManager.remove("pref_sip_username");
        DataStoreManager.remove("pref_sip_password");
    }
}
