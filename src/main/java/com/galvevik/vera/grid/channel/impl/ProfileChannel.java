/*
 * Joins the profile roster channel and pushes commands on it. Join outcomes go to internal
 * observers, and push outcomes go to the caller's PushCallback. Both methods run on the calling
 * thread without an executor and share the inherited channel field, which join() assigns and
 * push() checks. The join params are CommonJoinParams with API version 2.0. A callback that
 * implements EnvelopeCallback receives the raw reply envelope, and a plain PushCallback gets
 * onSuccess() or a GridError built from the envelope. Missing or unpushable channels report 11600,
 * and exceptions report 11601.
 */
package com.galvevik.vera.grid.channel.impl;

import android.util.Log;

import com.galvevik.vera.grid.base.CommonJoinParams;
import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelEvent;
import com.galvevik.vera.grid.channel.GridAuthChannel;
import com.galvevik.vera.grid.channel.ProfileEvent;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.mapper.CommonJoinParamsMapper;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.galvevik.vera.grid.phoenix.Socket;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class ProfileChannel extends GridAuthChannel {

  public static final String CHANNEL_NAME = "Summa.Contact.Api.Roster.Profile";

  /**
   * User should call join() to join a Profile channel.
   */
  @Override
  public void join() {
    // This runs on the caller's thread, but the join outcome still arrives only through the reply
    // callbacks registered below.
    Log.v(tag, "We are about to channel [ JOIN ]: " + getName());
    final Socket socket = socketProvider.obtain();
    if (null == socket) {
      // A missing socket is reported as ChannelEvent.ERROR, but reply errors and exceptions below
      // are reported as ProfileEvent.ERROR, so observers must handle both event types to see every
      // join failure.
      notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR,
          getErrorCode()));
      Log.e(tag, "Socket is null.");
      return;
    }

    final CommonJoinParams params = new CommonJoinParams(getChannelApiVersion());
    // The shared channel is assigned before joining, so from here on push() reaches it and is
    // gated only by canPush().
    channel = socket.chan(getName(), CommonJoinParamsMapper.MAP.toJson(params));
    try {
      channel.join().receive("ok", new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
          Log.d(tag, "join() onMessage() called with: envelope = [" + envelope.toString() + "]");
          ProfileChannel.this.notifyInternalObservers(ChannelEvent.JOINED);
        }
      }).receive("error", new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
          Log.d(tag, "onMessage: " + envelope);
          // The server's error envelope is converted into a GridError, so observers get the
          // details the server supplied rather than a fixed code.
          notifyInternalObservers(ProfileEvent.ERROR, ErrorBuilder.transform(envelope));
        }
      });
    } catch (IOException e) {
      Log.e(tag, "join exception: ", e);
      notifyInternalObservers(ProfileEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR,
          getIoErrorCode()));
    } catch (IllegalStateException e) {
      Log.e(tag, "join exception: ", e);
      notifyInternalObservers(ProfileEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR,
          getIoErrorCode()));
    }
  }

  @Override
  public void push(String command, JsonNode payload,
                   final PushCallback callback) {
    // The checks run in order: a null channel first, then canPush(). Each one reports 11600
    // without sending anything.
    Log.v(tag, "We are about to channel [ PUSH ]: " + this);
    if (channel == null) {
      Log.w(tag, "channel = [ null ]");
      callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
      return;
    }
    if (channel.canPush()) {
      Log.d(tag, "push() called with: command = [" + command + "], node = [" + payload + "], " +
          "callback = [" + callback + "]");
      try {
        Log.d(tag, "push() called with: = [" + String.valueOf(payload) + "]");
        channel.push(command, payload).receive("ok", new IMessageCallback() {
          @Override
          public void onMessage(Envelope envelope) {
            Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
            // EnvelopeCallback is detected at runtime so callers that need the reply body receive
            // the envelope, while a plain PushCallback only sees onSuccess() with no data.
            if (callback instanceof EnvelopeCallback) {
              ((EnvelopeCallback) callback).onSuccess(envelope);
            } else {
              callback.onSuccess();
            }
          }
        }).receive("error", new IMessageCallback() {
          @Override
          public void onMessage(Envelope envelope) {
            Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
            // An error reply goes raw to an EnvelopeCallback and is transformed into a GridError
            // for any other callback.
            if (callback instanceof EnvelopeCallback) {
              ((EnvelopeCallback) callback).onError(envelope);
            } else {
              callback.onError(ErrorBuilder.transform(envelope));
            }
          }
        });
      } catch (IOException e) {
        // Only IOException is caught here, so any other exception thrown by channel.push reaches
        // the caller of push().
        Log.e(tag, "push() called with: call ioException", e);
        callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
      }
    } else {
      Log.e(tag, "push() canPush = [" + channel.canPush() + "]");
      callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
    }
  }

  @Override
  public String getName() {
    return CHANNEL_NAME;
  }

  @Override
  public String getChannelApiVersion() {
    return "2.0";
  }

  @Override
  protected String getErrorCode() {
    return "11600";
  }

  @Override
  protected String getIoErrorCode() {
    return "11601";
  }
}
