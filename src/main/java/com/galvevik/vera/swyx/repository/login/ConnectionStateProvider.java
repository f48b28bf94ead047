/*
 * Holds the connection state and a first-login flag in memory only. The state starts as
 * NOT_CONNECTED; the flag starts true, firstLoginDone clears it and resetFirstLogin sets it again.
 */
package com.galvevik.vera.swyx.repository.login;

import com.galvevik.vera.swyx.entity.ConnectionState;

public class ConnectionStateProvider {

    private ConnectionState connectionState = ConnectionState.NOT_CONNECTED;
    /**
     * True until firstLoginDone runs; a new instance starts true again.
     */
    private boolean isFirstLogin = true;

    // Method to set the connection state
    public void setConnectionState(ConnectionState state) {
        this.connectionState = state;
    }

    // Method to get the current connection state
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public boolean isFirstLogin() { return isFirstLogin; }

    public void resetFirstLogin(){
        isFirstLogin = true;
    }

    public void firstLoginDone(){
        isFirstLogin = false;
    }
}
