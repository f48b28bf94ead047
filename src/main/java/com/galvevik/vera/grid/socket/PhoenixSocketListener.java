package com.galvevik.vera.grid.socket;

import com.galvevik.vera.grid.error.GridError;

/**
 * Callbacks for socket state changes and messages. onClosing and onClose are separate events.
 * onMessage takes varargs, so implementations should accept an empty array and check each
 * payload's type.
 */
public interface PhoenixSocketListener {
    /**
     * Implement onOpen to listen for if the socket has opened.
     */
    void onOpen();

    /**
     * Implement onClose to listen for if the socket has closed.
     */
    void onClose();

    /**
     * Implement onClosing to listen for if the socket is closing.
     */
    void onClosing();

    /**
     * Implement onError to listen for if a socket error has occurred.
     *
     * @param e the grid error
     */
    void onError(GridError e);

    /**
     * Implement onMessage to listen for a socket message.
     *
     * @param payloads the received data
     */
    void onMessage(Object... payloads);
}
