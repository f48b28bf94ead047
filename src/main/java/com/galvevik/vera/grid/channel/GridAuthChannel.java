/*
 * Joins the channel once the auth connection reports it is connected; the connecting and
 * disconnected callbacks do nothing.
 */
package com.galvevik.vera.grid.channel;

import com.galvevik.vera.grid.auth.AuthListener;

public abstract class GridAuthChannel extends GridChannel implements AuthListener {

    @Override
    public void onConnecting() {
        // Do nothing.
    }

    @Override
    public void onConnected() {
        join();
    }

    @Override
    public void onDisconnected() {
        // Do nothing.
    }
}
