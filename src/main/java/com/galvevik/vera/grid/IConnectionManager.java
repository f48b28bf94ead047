/*
 * Defines the operations callers use to drive a connection session, from connecting by token or by
 * credentials through heartbeat and reconnect handling to teardown. Results that need a round
 * trip, such as the last username, a disconnect or an external token, come back through callbacks,
 * while state and mode checks return directly.
 */
package com.galvevik.vera.grid;

import com.galvevik.vera.grid.auth.AuthListener;
import com.galvevik.vera.grid.auth.TokenCallback;
import com.galvevik.vera.grid.base.Callback;
import com.galvevik.vera.grid.settings.SettingsState;

public interface IConnectionManager {
    void subscribe(AuthListener listener);
    void unsubscribe(AuthListener listener);
    ConnectionManager.ConnState getConnectionState();
    boolean isConnected();
    boolean isOfflineMode();
    void getLastLoggedUsername(GetUsernameCallback callback);
    void connectWithToken(String authToken, String clientId, String host);
    void connect(String customerId, String customerPass, String clientId, String ssoDomain);
    void disconnect(Callback callback);

    void reconnect();
    void disconnectTemporarily();
    void setDisconnected();
    void startHeartBeat();
    void stopHeartBeat();
    SettingsState getUserSettings();

    void generateExternalToken(final TokenCallback tokenCallback);


}
