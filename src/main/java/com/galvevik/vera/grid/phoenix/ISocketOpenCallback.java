/*
 * Callback run when the socket opens.
 */
package com.galvevik.vera.grid.phoenix;

public interface ISocketOpenCallback {
    void onOpen();
}
