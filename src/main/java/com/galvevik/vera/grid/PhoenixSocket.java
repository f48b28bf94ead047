/*
 * Manages one Phoenix websocket connection. The two connect methods build a ws or wss URI carrying
 * either a username and password or a token, then call connect. connect replaces any existing
 * socket, checks network connectivity, registers callbacks and opens the socket. Each socket
 * callback passes its event to the internal subscribers first and then to the public subscribers.
 * The close, closing and error callbacks also run socketCleanup, which sets the field back to
 * null, so isConnected reports false afterwards.
 */
package com.galvevik.vera.grid;

import android.net.Uri;
import android.util.Log;

import com.galvevik.vera.grid.channel.impl.AuthChannel;
import com.galvevik.vera.grid.configuration.Endpoint;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IErrorCallback;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.galvevik.vera.grid.phoenix.ISocketCloseCallback;
import com.galvevik.vera.grid.phoenix.ISocketClosingCallback;
import com.galvevik.vera.grid.phoenix.ISocketOpenCallback;
import com.galvevik.vera.grid.phoenix.Socket;
import com.galvevik.vera.grid.socket.ISocketManager;
import com.galvevik.vera.grid.socket.PhoenixSocketListener;
import com.galvevik.vera.utils.common.interfaces.RegexUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class PhoenixSocket extends
        GridConnectedManager<PhoenixSocketListener, PhoenixSocket.PhoenixSocketEvent> implements
        ISocketManager {

  /**
   * Query parameter names added to the connection URI by both connect methods.
   */
  private final static String USERNAME = "username";
  private final static String PASS = "password";
  private final static String TOKEN = "token";
  private static final String DOMAIN = "domain";
  private static final String DEVICE_ID = "device_id";
  private static final String APP_VERSION = "app_ver";
  private static final String APP_NAME = "app_name";

  private final String tag = getClass().getSimpleName();
  /**
   * Current socket. It is null before the first connect and after socketCleanup, and it is
   * replaced on each connect, so every use checks it for null.
   */
  private Socket socket;

  PhoenixSocket() {
  }

  @Override
  public void registerGridController(Grid controller) throws GeneralSecurityException {
    super.registerGridController(controller);
  }

  private final ISocketOpenCallback socketOpenCallback = new ISocketOpenCallback() {
    @Override
    public void onOpen() {
      Log.d(tag, "socket event: onOpen() called");
      notifyInternalObservers(PhoenixSocketEvent.OPEN);
      notifyObservers(PhoenixSocketEvent.OPEN);
    }
  };

  /**
   * Reports a SOCKET_ERROR built from code "12100" together with CLOSING, then drops the socket.
   */
  private final ISocketClosingCallback socketClosingCallback = new ISocketClosingCallback() {
    @Override
    public void onClosing() {
      Log.d(tag, "socket event: onClosing() called");
      notifyInternalObservers(PhoenixSocketEvent.CLOSING,
          ErrorBuilder.build(ErrorType.SOCKET_ERROR, "12100"));
      notifyObservers(PhoenixSocketEvent.CLOSING,
          ErrorBuilder.build(ErrorType.SOCKET_ERROR, "12100"));
      socketCleanup();
    }
  };

  /**
   * Reports a SOCKET_ERROR built from code "10401" together with CLOSE, then drops the socket, the
   * same way as the closing callback.
   */
  private final ISocketCloseCallback socketCloseCallback = new ISocketCloseCallback() {
    @Override
    public void onClose() {
      Log.d(tag, "socket event: onClose() called");
      notifyInternalObservers(PhoenixSocketEvent.CLOSE,
          ErrorBuilder.build(ErrorType.SOCKET_ERROR, "10401"));
      notifyObservers(PhoenixSocketEvent.CLOSE,
          ErrorBuilder.build(ErrorType.SOCKET_ERROR, "10401"));
      socketCleanup();
    }
  };

  /**
   * The reason text goes through ErrorBuilder.transform rather than a fixed code. connect also
   * calls this callback directly when socket.connect throws, so a failed connect is reported like
   * a socket error.
   */
  private final IErrorCallback errorCallback = new IErrorCallback() {

    @Override
    public void onError(String reason) {
      Log.d(tag, "socket event: onError() called with: reason = [" + reason + "]");
      notifyInternalObservers(PhoenixSocketEvent.ERROR,
          ErrorBuilder.transform(ErrorType.SOCKET_ERROR, reason));
      notifyObservers(PhoenixSocketEvent.ERROR,
          ErrorBuilder.transform(ErrorType.SOCKET_ERROR, reason));
      socketCleanup();
    }
  };

  private final IMessageCallback messageCallback = new IMessageCallback() {
    @Override
    public void onMessage(Envelope envelope) {
      // The envelope text is masked before it is logged.
      Log.d(tag,
          "onMessage() called with: envelope = [" + RegexUtils.maskSensitiveData(envelope.toString())
              + "]");
      notifyInternalObservers(PhoenixSocketEvent.MESSAGE, envelope);
      notifyObservers(PhoenixSocketEvent.MESSAGE, envelope);
    }
  };

  private synchronized void connect(Uri.Builder connectionUri) {

    /* Check for existing connection */
    if (socket != null) {
      Log.v(tag, "socket event: existing socket found.");
      // The old socket's callbacks and channels are cleared before it is disconnected. initSocket
      // then overwrites the field.
      resetSocket();
    }

    initSocket();
    /* Verify if there is network connectivity */
    boolean isNetworkConnected = false;
    try {
      // A failing connectivity check counts as no network.
      isNetworkConnected = ConnectivityInfo.INSTANCE.isNetworkConnected();
    } catch (Exception e) {
      Log.e(tag, "socket event: error: " + e);
    }

    if (!isNetworkConnected) {
      // With no network, error code "10500" goes to public subscribers before internal ones, the
      // reverse of the callbacks. No connection is attempted, and the new socket stays
      // unconnected.
      notifyObservers(PhoenixSocketEvent.ERROR,
          ErrorBuilder.build(ErrorType.SOCKET_ERROR, "10500"));
      notifyInternalObservers(PhoenixSocketEvent.ERROR,
          ErrorBuilder.build(ErrorType.SOCKET_ERROR, "10500"));
      return;
    }

    // Uri.Builder percent-encodes each query value, so credentials with special characters
    // survive.
    String encodedUrl = connectionUri.build().toString();
    socket.setEndpointUri(encodedUrl);

    // All callbacks are registered before connect is called, so events raised while connecting
    // reach the subscribers.
    socket.onOpen(socketOpenCallback);
    socket.onClosing(socketClosingCallback);
    socket.onClose(socketCloseCallback);
    socket.onError(errorCallback);
    socket.onMessage(messageCallback);

    socket.reconectOnFailure(true);

    try {
      socket.connect();
    } catch (IOException e) {
      Log.e(tag, "socket event: connect() failed IOException():: ", e);
      // String.valueOf turns a null exception message into the text "null" instead of passing null
      // on.
      errorCallback.onError(String.valueOf(e.getMessage()));
    }
  }

  synchronized void connectWithUsernameAndPassword(Endpoint endpoint, String username, String password,
      String appName, String appVersion, String deviceId) {
    Uri.Builder uriBuilder = new Uri.Builder();
    uriBuilder
        .scheme(endpoint.isSsl() ? "wss" : "ws" )
        .encodedAuthority(endpoint.getUrl())
        .appendPath("socket")
        .appendPath("websocket")
        .appendQueryParameter(DOMAIN, "user")
        .appendQueryParameter(USERNAME, username)
        .appendQueryParameter(PASS, password)
        .appendQueryParameter(APP_NAME, appName)
        .appendQueryParameter(APP_VERSION, appVersion)
        .appendQueryParameter(DEVICE_ID, deviceId);
    connect(uriBuilder);
  }

  synchronized void connectWithToken(Endpoint endpoint, String token, String appName,
      String appVersion, String deviceId) {
    // Only the endpoint and app details are logged, never the token.
    Log.i(tag, String.format(
        "socket event: connectWithToken() called: %s\n%s\n%s\n%s",
        endpoint.getUrl(), appName, appVersion, deviceId));
    Uri.Builder uriBuilder = new Uri.Builder();
    uriBuilder
        .scheme(endpoint.isSsl() ? "wss" : "ws" )
        .encodedAuthority(endpoint.getUrl())
        .appendPath("socket")
        .appendPath("websocket")
        .appendQueryParameter(DOMAIN, "user")
        .appendQueryParameter(TOKEN, token)
        .appendQueryParameter(APP_NAME, appName)
        .appendQueryParameter(APP_VERSION, appVersion)
        .appendQueryParameter(DEVICE_ID, deviceId);
    connect(uriBuilder);
  }

  /**
   * This does not clear the field. Only socketCleanup sets it to null.
   */
  synchronized void disconnect() {
    Log.i(tag, "socket event: disconnect()");
    if (socket != null) {
      socket.disconnect();
    }
  }

  /**
   * The null check lets socketCleanup run twice safely. Both the closing and the close callbacks
   * call it.
   */
  private synchronized void socketCleanup() {
    Log.i(tag, "socket event: socketCleanup()");
    // check if socket is set into null, that mean someone already clean it.
    if (socket != null) {
      socket.clearCallbacks();
      socket.removeAllChannels();
      socket = null;
    }
  }

  /**
   * Returns true only when a socket exists, reports itself connected, and the auth channel from
   * grid has joined.
   */
  boolean isConnected() {
    AuthChannel authChannel = grid.getAuthChannelInternal();
    return socket != null &&
        socket.isConnected() &&
        authChannel.isJoined();
  }

  /**
   * ERROR expects a GridError at args[0]. MESSAGE hands over the whole args array, with the
   * envelope at index 0.
   */
  @Override
  public void notifyObservers(PhoenixSocketEvent event, Object... args) {
    for (PhoenixSocketListener subscriber : mSubscriberList) {
      switch (event) {
        case OPEN: subscriber.onOpen();break;
        case CLOSE: subscriber.onClose();break;
        case CLOSING: subscriber.onClosing();break;
        case ERROR: subscriber.onError((GridError) args[0]);break;
        case MESSAGE: subscriber.onMessage(args);break;
      }
    }
  }

  /**
   * Same dispatch as notifyObservers, but over the internal subscriber list.
   */
  @Override
  public void notifyInternalObservers(PhoenixSocketEvent event, Object... args) {
    for (PhoenixSocketListener subscriber : mSubscriberInternalList) {
      switch (event) {
        case OPEN: subscriber.onOpen();break;
        case CLOSE: subscriber.onClose();break;
        case CLOSING: subscriber.onClosing();break;
        case ERROR: subscriber.onError((GridError) args[0]);break;
        case MESSAGE: subscriber.onMessage(args);break;
      }
    }
  }

  protected enum PhoenixSocketEvent {
    OPEN, CLOSE, CLOSING, MESSAGE, ERROR
  }

  Socket getSocket() {
    return socket;
  }

  /**
   * Each call creates a fresh Socket, so settings from an earlier connect do not carry over.
   */
  private void initSocket() {
    this.socket = new Socket();
  }

  private void resetSocket() {
    Log.i(tag, "socket event: reset()");
    if (socket != null) {
      socket.clearCallbacks();
      socket.removeAllChannels();
      socket.disconnect();
    }
  }
}
