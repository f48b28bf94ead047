/*
 * Registers and removes PhoenixSocketListener callbacks for socket events.
 */
package com.galvevik.vera.grid.socket;

public interface ISocketManager {

    void subscribe(PhoenixSocketListener phoenixSocketListener);

    void unsubscribe(PhoenixSocketListener phoenixSocketListener);
}
