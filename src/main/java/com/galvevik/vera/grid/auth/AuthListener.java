package com.galvevik.vera.grid.auth;

import com.galvevik.vera.grid.error.GridError;

/**
 *
 * The interface defines the listener for auth requests.
 */
public interface AuthListener {

    /**
     * Called when we start to connect.
     */
    void onConnecting();

    /**
     * Called when we have connected.
     */
    void onConnected();

    /**
     * Called when disconnected.
     */
    void onDisconnected();

    /**
     * <p>
     * Connectivity failure callback.
     * </p>
     *
     * @param error {@link GridError} The error that has been returned.
     */
    void onError(GridError error);
}
