/*
 * Connects to the reach API channel through two entry points: join() for a normal join and
 * forceJoin(), which calls the channel's forceJoin with true. Both run synchronously and replace
 * the shared channel with a new one built from the inherited join payload. On success both notify
 * JOINED with the reply envelope, and on a server error they notify ERROR with the transformed
 * envelope. push() reports to the caller's callback and gives an EnvelopeCallback the raw
 * envelope. The public canPush() lets callers check readiness without touching a null channel.
 */
package com.galvevik.vera.grid.channel.impl;

import android.util.Log;

import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelEvent;
import com.galvevik.vera.grid.channel.GridAuthChannel;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.phoenix.Socket;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class ReachChannel extends GridAuthChannel {

  private static final String CHANNEL_NAME = "Summa.Reach.Api";

  /**
   * User should call join() to join a Reach channel.
   */
  @Override
  public void join() {
    // This runs on the caller's thread. A null socket ends the attempt with an 11900 ERROR and
    // leaves the channel field unchanged.
    Log.v(tag, "We are about to channel [ JOIN ]: " + getName());
    final Socket socket = socketProvider.obtain();
    if (null == socket) {
      this.notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR,
          getErrorCode()));
      Log.e(tag, "Socket is null.");
      return;
    }

    // The channel is assigned before the join reply arrives, so from here push() sees this channel
    // and depends on its canPush() result.
    channel = socket.chan(getName(), getJoinPayload());
    try {
      final com.galvevik.vera.grid.phoenix.Push pushJoin = channel.join();
      pushJoin.receive("ok", envelope -> {
        Log.d(tag, "join() ReachChannel onMessage() called with: envelope = [" + envelope
            .toString() + "]");
        ReachChannel.this.notifyInternalObservers(ChannelEvent.JOINED, envelope);
      }).receive("error",
          envelope -> ReachChannel.this.notifyInternalObservers(ChannelEvent.ERROR,
              ErrorBuilder.transform(envelope)));
    } catch (IOException | IllegalStateException e) {
      Log.e(tag, "join exception: ", e);
      notifyInternalObservers(ChannelEvent.ERROR, getIoErrorCode());
    }
  }

  /**
   * Follows the same steps as join() but calls channel.forceJoin(true) instead of join(). The
   * JOINED and ERROR notifications are identical, so observers cannot tell which path produced
   * them.
   */
  public void forceJoin() {
    Log.v(tag, "We are about to channel [ JOIN ]: " + getName());
    final Socket socket = socketProvider.obtain();
    if (null == socket) {
      this.notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR,
          getErrorCode()));
      Log.e(tag, "Socket is null.");
      return;
    }

    channel = socket.chan(getName(), getJoinPayload());
    try {
      final com.galvevik.vera.grid.phoenix.Push pushJoin = channel.forceJoin(true);
      pushJoin.receive("ok", envelope -> {
        Log.d(tag, "join() ReachChannel onMessage() called with: envelope = [" + envelope
            .toString() + "]");
        ReachChannel.this.notifyInternalObservers(ChannelEvent.JOINED, envelope);
      }).receive("error",
          envelope -> ReachChannel.this.notifyInternalObservers(ChannelEvent.ERROR,
              ErrorBuilder.transform(envelope)));
    } catch (IOException | IllegalStateException e) {
      Log.e(tag, "join exception: ", e);
      notifyInternalObservers(ChannelEvent.ERROR, getIoErrorCode());
    }
  }

  /**
   * These are the same codes QueueChannel returns, so an error code alone does not show which of
   * the two channels failed.
   */
  @Override
  protected String getErrorCode() {
    return "11900";
  }

  @Override
  protected String getIoErrorCode() {
    return "11901";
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
  public void push(final String command, final JsonNode payload,
                   final PushCallback callback)
      throws IllegalStateException, IllegalArgumentException {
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
        // A null payload is still pushed; only the extra log line is skipped.
        if (payload != null) {
          Log.d(tag, "push() called with: = [" + payload + "]");
        }
        channel.push(command, payload).receive("ok", envelope -> {
          Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
          // An EnvelopeCallback receives the reply envelope, and a plain PushCallback only gets
          // onSuccess().
          if (callback instanceof EnvelopeCallback) {
            ((EnvelopeCallback) callback).onSuccess(envelope);
          } else {
            callback.onSuccess();
          }
        }).receive("error", envelope -> {
          Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
          if (callback instanceof EnvelopeCallback) {
            ((EnvelopeCallback) callback).onError(envelope);
          } else {
            callback.onError(ErrorBuilder.transform(envelope));
          }
        });
      } catch (IOException e) {
        // Only IOException is caught, so any other exception from channel.push reaches the caller.
        Log.e(tag, "push() called with: call ioException", e);
        callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
      }
    } else {
      Log.e(tag, "push() canPush = [" + channel.canPush() + "]");
      callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
    }
  }

  /**
   * The null check comes before delegating, so this returns false rather than throwing when no
   * join has assigned a channel yet, for example before the first join().
   */
  public boolean canPush() {
    return channel != null && channel.canPush();
  }
}
