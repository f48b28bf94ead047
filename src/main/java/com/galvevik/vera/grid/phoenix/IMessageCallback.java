/*
 * Callback that receives each incoming message as an Envelope.
 */
package com.galvevik.vera.grid.phoenix;

public interface IMessageCallback {
    void onMessage(final Envelope envelope);
}
