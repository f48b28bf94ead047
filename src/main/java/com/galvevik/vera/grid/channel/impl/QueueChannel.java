/*
 * Manages a queue manager channel that can be joined again and again. Each join() closes the
 * previous channel, opens a new one with the inherited join payload and records success in a flag
 * read by isJoined(). join() runs synchronously on the caller's thread. A successful join sends
 * JOINED with the reply envelope, and a server error sends ERROR with the transformed envelope.
 * push() passes the raw envelope to an EnvelopeCallback and a GridError to any other callback.
 * Codes are 11900 for a missing or unpushable channel and 11901 for I/O failures.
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

public class QueueChannel extends GridAuthChannel {

  private static final String CHANNEL_NAME = "Summa.Queue.Api.Manager";
  /**
   * This is true only after the latest join's ok reply. It is reset at the start of every join, so
   * it stays false while a join is pending or after one fails.
   */
  private boolean joined = false;

  public QueueChannel() {
    // Replaces the inherited log tag so log lines from this class read QueueChannel.
    tag = "QueueChannel";
  }

  @Override
  public void join() {
    // Cleared first so that isJoined() reports false during a rejoin, even if the previous channel
    // had joined.
    joined = false;
    if (channel != null) {
      // The old channel is closed before the field is given a new channel from the socket.
      channel.close();
      Log.d(tag, "Previous channel closed successfully.");
    }

    Log.v(tag, "We are about to channel [ JOIN ]: " + getName());
    final Socket socket = socketProvider.obtain();
    if (null == socket) {
      this.notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR,
          getErrorCode()));
      Log.e(tag, "Socket is null.");
      return;
    }

    // The join payload comes from the base class's getJoinPayload() rather than from a params
    // mapper.
    channel = socket.chan(getName(), getJoinPayload());
    try {
      final com.galvevik.vera.grid.phoenix.Push pushJoin = channel.join();
      pushJoin.receive("ok", envelope -> {
        Log.d(tag, "join() QueuesChannel onMessage() called with: envelope = [" + envelope
            .toString() + "]");
        QueueChannel.this.notifyInternalObservers(ChannelEvent.JOINED, envelope);
        // The flag is set after observers are notified, so an observer that calls isJoined()
        // inside its JOINED handler still sees false.
        joined = true;
      }).receive("error",
          envelope ->
              QueueChannel.this.notifyInternalObservers(ChannelEvent.ERROR,
                  ErrorBuilder.transform(envelope)));
    } catch (IOException | IllegalStateException e) {
      Log.e(tag, "join exception: ", e);
      notifyInternalObservers(ChannelEvent.ERROR, getIoErrorCode());
    }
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
        // A null payload is still pushed; only this log line is skipped.
        if (payload != null) {
          Log.d(tag, "push() called with: = [" + payload + "]");
        }
        channel.push(command, payload).receive("ok", envelope -> {
          Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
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
        // An IOException reports 11901 to the callback without logging.
        callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
      }
    } else {
      Log.e(tag, "push() canPush = [" + channel.canPush() + "]");
      callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
    }
  }

  public boolean isJoined() {
    return joined;
  }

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
    return "1.1";
  }
}
