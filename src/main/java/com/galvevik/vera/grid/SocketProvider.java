/*
 * Supplies a Socket instance through a single obtain() call.
 */
package com.galvevik.vera.grid;

import com.galvevik.vera.grid.phoenix.Socket;

public interface SocketProvider {
    Socket obtain();
}
