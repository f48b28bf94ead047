/*
 * Joins the phonebook channel on a socket and sends commands over it. Join results go to internal
 * observers, and push results go to the caller's PushCallback. join() runs on the inherited
 * executor, so it returns before the channel exists. push() runs on the caller's thread and reads
 * the shared channel field that join assigns. The join params carry API version 3.0 and are
 * serialized to JSON by the mapper. Missing-channel failures report code 11200, and I/O or
 * illegal-state failures report 11201.
 */
package com.galvevik.vera.grid.channel.impl;

import android.util.Log;

import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelEvent;
import com.galvevik.vera.grid.channel.GridAuthChannel;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.mapper.PhonebookJoinParamsMapper;
import com.galvevik.vera.grid.phoenix.Socket;
import com.galvevik.vera.grid.phonebook.PhonebookJoinParams;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class PhonebookChannel extends GridAuthChannel {

  public static final String CHANNEL_NAME = "Summa.Contact.Api.Phonebook";

  /**
   * Any error handed to the channel goes to internal observers as an ERROR event, the same path
   * join() uses for its own failures.
   */
  @Override
  public void onError(GridError error) {
    this.notifyInternalObservers(ChannelEvent.ERROR, error);
  }

  /**
   * User should call join() to join a Phonebook channel.
   */
  @Override
  public void join() {
    // The task runs asynchronously, so callers learn the outcome only through a JOINED or ERROR
    // notification, never through a return value.
    executor.execute(() -> {
      Log.v(tag, "We are about to channel [ JOIN ]: " + getName());
      final Socket socket = socketProvider.obtain();
      if (null == socket) {
        notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR,
            getErrorCode()));
        Log.e(tag, "Socket is null.");
        return;
      }

      final PhonebookJoinParams params = new PhonebookJoinParams(getChannelApiVersion());
      // The field is replaced before the join reply arrives, so push() can see this channel while
      // the join is still pending and then depends on canPush().
      channel = socket.chan(getName(), PhonebookJoinParamsMapper.MAP.toJson(params));

      try {
        // An error reply is reported as SERVER_ERROR with code 11200, and the envelope's contents
        // are discarded rather than transformed.
        channel.join().receive("ok", envelope -> {
          Log.d(tag, "join() onMessage() called with: envelope = [" + envelope.toString() + "]");
          PhonebookChannel.this.notifyInternalObservers(ChannelEvent.JOINED);
        }).receive("error",
            envelope -> notifyInternalObservers(ChannelEvent.ERROR,
                ErrorBuilder.build(ErrorType.SERVER_ERROR, getErrorCode())));
      } catch (IOException e) {
        Log.e(tag, "join exception: ", e);
        notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR,
            getIoErrorCode()));
      } catch (IllegalStateException e) {
        // IllegalStateException gets the same I/O code 11201 as IOException.
        Log.e(tag, "join exception: ", e);
        notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR,
            getIoErrorCode()));
      }
    });
  }

  @Override
  public void push(String command, JsonNode payload,
                   PushCallback callback) {
    // If push runs before the join task has assigned a channel, it fails at once with 11200
    // instead of throwing.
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
        // An ok reply calls the plain onSuccess() and drops the envelope, while an error reply is
        // turned into a GridError by ErrorBuilder.transform.
        channel.push(command, payload).receive("ok", envelope -> {
          Log.d(tag, "push() onOK onMessage() called with: envelope = [" + envelope + "]");
          callback.onSuccess();
        }).receive("error", envelope -> {
          Log.e(tag, "push() onError onMessage() called with: envelope = [" + envelope + "]");
          callback.onError(ErrorBuilder.transform(envelope));
        });
      } catch (IOException e) {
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
    return "3.0";
  }

  @Override
  protected String getErrorCode() {
    return "11200";
  }

  @Override
  protected String getIoErrorCode() {
    return "11201";
  }
}
