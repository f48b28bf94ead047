/*
 * Callback run while the socket is closing.
 */
package com.galvevik.vera.grid.phoenix;

public interface ISocketClosingCallback {
    void onClosing();
}
