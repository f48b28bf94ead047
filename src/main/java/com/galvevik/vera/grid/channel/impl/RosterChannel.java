/*
 * Joins the contact roster channel and pushes commands on it. Both join() and push() hand their
 * work to the inherited executor, so neither blocks the caller. The join params are
 * RosterJoinParams with API version 2.3, serialized by the mapper. A successful join sends JOINED
 * without the envelope, and a server error reply becomes a GridError for observers. Since push()
 * reads the channel inside its own task, a push sees the new channel only once the executor has
 * run the join task. Failures report 11100 for missing or unpushable channels and 11101 for
 * exceptions.
 */
package com.galvevik.vera.grid.channel.impl;

import android.util.Log;

import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelEvent;
import com.galvevik.vera.grid.channel.GridAuthChannel;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.mapper.RosterJoinParamsMapper;
import com.galvevik.vera.grid.phoenix.Socket;
import com.galvevik.vera.grid.roster.RosterJoinParams;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * User should call join() to join a Roster channel.
 */
public class RosterChannel extends GridAuthChannel {

  private static final String CHANNEL_NAME = "Summa.Contact.Api.Roster.Coligo";

  @Override
  public void join() {
    // Returns at once. The outcome arrives later as a JOINED or ERROR notification from the task
    // or from the reply callbacks.
    executor.execute(() -> {
      Log.v(tag, "We are about to channel [ JOIN ]: " + getName());
      final Socket socket = socketProvider.obtain();
      if (null == socket) {
        notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR,
            getErrorCode()));
        Log.e(tag, "Socket is null.");
        return;
      }

      final RosterJoinParams params = new RosterJoinParams(getChannelApiVersion());
      // The shared channel is assigned inside the task, before the join reply, so push tasks that
      // run after this one see it.
      channel = socket.chan(getName(), RosterJoinParamsMapper.MAP.toJson(params));
      try {
        channel.join().receive("ok", envelope -> {
          Log.d(tag, "join() onMessage() called with: envelope = [" + envelope.toString() + "]");
          // JOINED is sent with no envelope attached, so observers get no reply data from this
          // channel's join.
          notifyInternalObservers(ChannelEvent.JOINED);
        }).receive("error",
            envelope ->
                notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope)));
      } catch (IOException | IllegalStateException e) {
        // IOException and IllegalStateException share the code 11101.
        Log.e(tag, "join exception: ", e);
        notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR,
            getIoErrorCode()));
      }
    });
  }

  @Override
  protected String getErrorCode() {
    return "11100";
  }

  @Override
  protected String getIoErrorCode() {
    return "11101";
  }

  @Override
  public String getName() {
    return CHANNEL_NAME;
  }

  @Override
  public String getChannelApiVersion() {
    return "2.3";
  }

  @Override
  public void push(final String command, final JsonNode node,
                   final PushCallback callback) {
    // The null and canPush() checks run when the task executes, not when push() is called, so they
    // reflect the channel at that later moment.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        Log.v(tag, "We are about to channel [ PUSH ]: " + this);
        if (channel == null) {
          Log.w(tag, "channel = [ null ]");
          callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
          return;
        }
        if (channel.canPush()) {
          Log.d(tag, "push() called with: command = [" + command + "], node = [" + node + "], callback = [" + callback + "]");
          try {
            Log.d(tag, "push() called with: = [" + String.valueOf(node) + "]");
            channel.push(command, node).receive("ok", envelope -> {
              Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
              // Only the plain onSuccess() is called, so even an EnvelopeCallback passed here
              // never receives the reply envelope.
              callback.onSuccess();
            }).receive("error", envelope -> {
              Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
              callback.onError(ErrorBuilder.transform(envelope));
            });
          } catch (IOException e) {
            // Only IOException is caught, and it reports 11101 to the callback from the executor
            // thread.
            Log.e(tag, "push() called with: call ioException", e);
            callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
          }
        } else {
          Log.e(tag, "push() canPush = [" + channel.canPush() + "]");
          callback.onError(ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
        }
      }
    });
  }
}
