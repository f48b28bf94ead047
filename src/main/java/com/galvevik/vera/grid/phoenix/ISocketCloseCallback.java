/*
 * Callback run once the socket has closed.
 */
package com.galvevik.vera.grid.phoenix;

public interface ISocketCloseCallback {
    void onClose();
}
