/*
 * Joins the avatar channel with AvatarJoinParams and uses it to request an upload link and to
 * delete the avatar, keeping a local avatar record in AvatarProvider.INSTANCE. getUploadAvatar
 * chains a server push, a read of the stored avatar, and then an insert or an update. Its callback
 * therefore fires only after the stored record has been written or one of these steps has failed.
 * push() here runs on the calling thread without the executor and routes each reply to either an
 * EnvelopeCallback or a plain PushCallback. Every failure reaches the avatar-level callbacks as a
 * bare onError() with no error detail.
 */
package com.galvevik.vera.grid.channel.impl;

import android.util.Log;

import com.galvevik.vera.grid.avatar.Avatar;
import com.galvevik.vera.grid.avatar.AvatarJoinParams;
import com.galvevik.vera.grid.avatar.AvatarMapper;
import com.galvevik.vera.grid.avatar.AvatarProvider;
import com.galvevik.vera.grid.avatar.AvatarProviderCallback;
import com.galvevik.vera.grid.base.Callback;
import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelEvent;
import com.galvevik.vera.grid.channel.GridAuthChannel;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.mapper.CommonJoinParamsMapper;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.Socket;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class AvatarChannel extends GridAuthChannel {

    private static final String CHANNEL_NAME = "Summa.User.Api.Avatar";

    /**
     * An error reply is not passed through ErrorBuilder.transform here. It always becomes a
     * SERVER_ERROR with code 11000, the same code used when no socket is available; an exception
     * while sending gives 11001.
     */
    @Override
    public void join() {
        Log.v(tag, "We are about to channel [ JOIN ]: " + getName());
        Socket socket = socketProvider.obtain();

        if (socket == null) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
            Log.e(tag, "Socket is null.");
            return;
        }

        AvatarJoinParams params = new AvatarJoinParams(getChannelApiVersion());
        channel = socket.chan(getName(), CommonJoinParamsMapper.MAP.toJson(params));
        try {
            channel.join()
                    .receive("ok", envelope -> notifyInternalObservers(ChannelEvent.JOINED))
                            .receive("error", envelope -> notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.SERVER_ERROR, getErrorCode())));
        } catch (IOException | IllegalStateException e) {
            Log.e(tag, "join: ", e);
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    /**
     * Pushes with an EnvelopeCallback because the success payload is needed to build the new
     * avatar record.
     */
    public void getUploadAvatar(final AvatarProviderCallback callback) {
        push("get_avatar_upload_link", AvatarMapper.mapAvatarUploadLink(), new EnvelopeCallback() {

            @Override
            public void onSuccess(final Envelope envelope) {
                AvatarProvider.INSTANCE.getAvatar(new AvatarProviderCallback() {
                    @Override
                    public void onSuccess(Avatar avatar) {

                        // An empty field set on the stored avatar is taken to mean no record
                        // exists yet, so the new record is inserted; otherwise the stored one is
                        // updated. For example, a first upload finds no fields and inserts, and a
                        // second upload finds the fields written by the first and updates.
                        boolean insert = avatar.getFields().isEmpty();
                        // AvatarMapper derives the new record from both the stored avatar and the
                        // reply payload.
                        Avatar newAvatar = AvatarMapper.mapUploadEnvelopeToAvatar(avatar, envelope.getPayload());
                        if (insert) {
                            AvatarProvider.INSTANCE.insertAvatar(newAvatar, new AvatarProviderCallback() {
                                @Override
                                public void onSuccess(Avatar avatar) {
                                    // The caller receives the avatar the provider passes back
                                    // after the write, not newAvatar.
                                    callback.onSuccess(avatar);
                                }

                                @Override
                                public void onError() {
                                    callback.onError();
                                }
                            });
                        } else {
                            AvatarProvider.INSTANCE.updateAvatar(newAvatar, new AvatarProviderCallback() {
                                @Override
                                public void onSuccess(Avatar avatar) {
                                    callback.onSuccess(avatar);
                                }

                                @Override
                                public void onError() {
                                    callback.onError();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError() {
                        Log.e(tag, "onError: stored avatar could not be read");
                        callback.onError();
                    }
                });
            }

            @Override
            public void onError(GridError error) {
                Log.w(tag, "onError: " + error);
                callback.onError();
            }

            // Both error overloads end in the same bare onError(), so the caller cannot tell a
            // server rejection from a local failure.
            @Override
            public void onError(Envelope envelope) {
                callback.onError();
            }
        });
    }

    /**
     * Sends avatar_delete with a payload built by AvatarMapper; this method itself does not touch
     * the record in AvatarProvider.
     */
    public void deleteAvatar(final Callback callback) {
        Log.d(tag, "deleteAvatar() called");
        push("avatar_delete", AvatarMapper.mapAvatarDeleteLink(), new PushCallback() {

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(GridError error) {
                Log.w(tag, "onError: " + error);
                callback.onError();
            }
        });
    }

    @Override
    protected String getErrorCode() {
        return "11000";
    }

    @Override
    protected String getIoErrorCode() {
        return "11001";
    }

    @Override
    public String getName() {
        return CHANNEL_NAME;
    }

    @Override
    public String getChannelApiVersion() {
        return "3.0";
    }

    /**
     * Runs on the caller's thread, so the checks and the send finish before the method returns,
     * while replies arrive later through the registered handlers. A missing channel, or one that
     * cannot push, yields 11000, and a send exception yields 11001.
     */
    @Override
    public void push(final String command, final JsonNode node, final PushCallback callback) throws IllegalStateException, IllegalArgumentException {
        Log.d(tag, "push() called with: command = [" + command + "], node = [" + node + "], callback = [" + callback + "]");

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

        try {
            Log.d(tag, "push() called with: = [" + String.valueOf(node) + "]");
            channel.push(command, node)
                    .receive("ok", envelope -> {
                        Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");

                        if (callback instanceof EnvelopeCallback) {
                            ((EnvelopeCallback) callback).onSuccess(envelope);
                        } else {
                            callback.onSuccess();
                        }
                    })
                    .receive("error", envelope -> {
                        Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");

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

    /**
     * Reads straight from AvatarProvider; this method sends nothing on the channel.
     */
    public Avatar getAvatar() {
        return AvatarProvider.INSTANCE.getAvatar();
    }
}
