/*
 * Tracks whether the user is logged in and whether the socket is connected, and drives login,
 * token login, automatic reconnect and logout against the grid's socket and auth channel. Most
 * work is queued on one single-thread executor, so connect requests, error handling and reconnect
 * attempts run one after another in submission order. The current state lives in `state` and
 * changes only through setState. A persisted "user_logged_in_key" flag decides the start state and
 * whether reconnect may proceed. The socket reports back through onJoin, which moves to CONNECTED
 * and stores the auth model, and onError, which runs handleError. State changes go to external
 * listeners and to internal listeners; the internal path also starts and stops the heartbeat.
 */
package com.galvevik.vera.grid;

import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.grid.auth.AuthListener;
import com.galvevik.vera.grid.auth.AuthModel;
import com.galvevik.vera.grid.auth.AuthModelProvider;
import com.galvevik.vera.grid.auth.AuthModelProviderCallback;
import com.galvevik.vera.grid.auth.TokenCallback;
import com.galvevik.vera.grid.base.Callback;
import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.callhistory.CallLogHelper;
import com.galvevik.vera.grid.callhistory.CallLogProvider;
import com.galvevik.vera.grid.channel.ChannelStackListener;
import com.galvevik.vera.grid.chat.client.ChatMessageProvider;
import com.galvevik.vera.grid.chatroom.ChatRoomProvider;
import com.galvevik.vera.grid.database.DataManager;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.helper.HawkDetectionHelper;
import com.galvevik.vera.grid.helper.TimeConversionHelper;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phonebook.PhonebookProvider;
import com.galvevik.vera.grid.roster.RosterProvider;
import com.galvevik.vera.grid.settings.SettingsState;
import com.galvevik.vera.utils.common.preferences.DataStoreManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

public class ConnectionManager extends
        GridConnectedManager<AuthListener, ConnectionManager.ConnState> implements IConnectionManager, ChannelStackListener {

    /**
     * ERROR is only ever set for a moment inside handleError and is always followed by
     * DISCONNECTED, so getConnectionState rarely returns it.
     */
    public enum ConnState {
        NOT_LOGGED_IN,
        CONNECTED,
        CONNECTING,
        DISCONNECTED,
        ERROR
    }

    private final String tag = "ConnectionManager";

    /**
     * Read by isOfflineMode from any thread. reconnect sets it true, and it stays true until
     * connect, connectWithToken, disconnect, reconnect's missing-model path or handleError changes
     * it; onJoin leaves it as it is.
     */
    private final AtomicBoolean isOfflineMode = new AtomicBoolean(false);

    /**
     * The model behind the current or last attempt, set by connect, connectWithToken and
     * reconnect; onJoin stores it and error YFZ01007 clears its token.
     */
    private AuthModel authModel;

    /**
     * Written only through setState; executor tasks read it to skip duplicate connects.
     */
    private ConnState state;

    /**
     * One thread, so a task queued later sees the state left by earlier tasks, and handleError
     * called from a task runs after that task ends.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    ConnectionManager() {
    }

    /**
     * The start state comes from the persisted flag: true gives DISCONNECTED, which reconnect
     * accepts; false gives NOT_LOGGED_IN, which reconnect refuses. No observers are notified here.
     */
    @Override
    public void registerGridController(Grid gridApiAccess) throws GeneralSecurityException {
        super.registerGridController(gridApiAccess);
        boolean loggedIn = DataStoreManager.getBooleanSync("user_logged_in_key", false);
        if (loggedIn) {
            setState(ConnState.DISCONNECTED);
        } else {
            setState(ConnState.NOT_LOGGED_IN);
        }
    }

    @Override
    public void onError(GridError error) {
        handleError(error);
    }

    /**
     * CONNECTED goes to internal observers first, so the heartbeat starts before external
     * listeners hear of it. The login flag is set only after the model has been stored, so a
     * failed store leaves the flag as it was.
     */
    @Override
    public void onJoin(Envelope envelope) {
        ConnState jState = setState(ConnState.CONNECTED);
        notifyInternalObservers(jState);
        notifyObservers(jState);

        if (authModel != null) {
            AuthModelProvider.INSTANCE.addModel(authModel, new AuthModelProviderCallback() {
                @Override
                public void onSuccess(AuthModel authModel) {
                    DataStoreManager.putBooleanSync("user_logged_in_key", true);
                }

                @Override
                public void onFailure() {
                    Log.e(tag, "onJoin: failed to persist auth model");
                }
            });
        } else {
            Log.e(tag, "onJoin: auth model null");
        }

    }

    /**
     * YFZ01005 is posted to the event bus at once on the caller's thread; all other handling is
     * queued on the executor.
     */
    private void handleError(final GridError error) {
        if(error.getErrorCode().equalsIgnoreCase("YFZ01005")){
            EventBus.getDefault().post(error);
        }
        executor.execute(() -> {
            Log.d(tag, "handleError: " + error.getErrorMessage());
            logGridError(error);

            // These codes only end in a disconnect, without the error state.
            if (Objects.equals(error.getErrorCode(), "10401") ||
                    Objects.equals(error.getErrorCode(), "12100")) {

                ConnState eState = setState(ConnState.DISCONNECTED);
                notifyObservers(eState);
                notifyInternalObservers(eState);
                return;
            }

            // With no stored model, offline mode is always cleared. YFZ01006 clears it and then
            // falls through to the checks below. YFZ01007 clears the token, stores the model, sets
            // DISCONNECTED and calls reconnect, which then uses username and password; no ERROR is
            // announced in that case.
            if (AuthModelProvider.INSTANCE.fetchActiveModel() != null) {
                if (Objects.equals(error.getErrorCode(), "YFZ01006")) {
                    isOfflineMode.set(false);
                } else if (Objects.equals(error.getErrorCode(), "YFZ01007")) {
                    authModel.clearToken();
                    AuthModelProvider.INSTANCE.updateModel(authModel);
                    setState(ConnState.DISCONNECTED);
                    reconnect();
                    return;
                }
                // The persisted flag comes first: when it is set, offline mode is off. Otherwise
                // 10500 turns offline mode on, and for any other code the message decides. For
                // example, "Failed to connect to host" is rewritten to "Failed to connect." and
                // turns offline mode on, while "timeout" turns it off.
                boolean loggedIn = DataStoreManager.getBooleanSync("user_logged_in_key", false);
                if (loggedIn) {
                    isOfflineMode.set(false);
                } else if (Objects.equals(error.getErrorCode(), "10500")) {
                    isOfflineMode.set(true);
                } else {
                    if (error.getErrorMessage() != null && !error.getErrorMessage().toLowerCase().contains("failed to connect")) {
                        isOfflineMode.set(false);
                    } else {
                        formatGridError(error);
                        isOfflineMode.set(true);
                    }
                }
            } else {
                isOfflineMode.set(false);
            }

            // Listeners always get the error first and then DISCONNECTED. Here external observers
            // hear before internal ones, the opposite of onJoin, and the internal DISCONNECTED
            // stops the heartbeat.
            ConnState eState = setState(ConnState.ERROR);
            notifyObservers(eState, error);
            notifyInternalObservers(eState, error);

            eState = setState(ConnState.DISCONNECTED);
            notifyObservers(eState);
            notifyInternalObservers(eState);
        });
    }

    /**
     * The synchronized block only covers queueing; all checks run inside the task. An empty
     * username or password queues error 10601 and leaves the state as it is. A connect while
     * CONNECTED or CONNECTING is dropped without notice. CONNECTING is announced only to external
     * observers.
     */
    @Override
    public void connect(String username, String password,
                        String clientAppName, String appVersion) {
        synchronized (this) {
            executor.execute(() -> {
                if ((TextUtils.isEmpty(username)) || (TextUtils.isEmpty(password))) {
                    handleError(ErrorBuilder.build(ErrorType.CLIENT_ERROR, "10601"));
                    return;
                }

                if ((state == ConnState.CONNECTED) ||
                        (state == ConnState.CONNECTING)) {
                    return;
                }

                Log.d(tag, "Connecting...");
                notifyObservers(setState(ConnState.CONNECTING));

                isOfflineMode.set(false);

                AuthModel am = AuthModelProvider.INSTANCE.fetchActiveModel();

                try {
                    // The stored model is reused only when all four stored values equal the
                    // arguments. Any difference wipes local data before a new model is
                    // built.
                    if (am == null || !Objects.equals(am.getUsername(), username) || !Objects.equals(am.getPassword(), password) ||
                            !am.getAppName().equals(clientAppName) || !am.getAppVersion().equals(appVersion)) {

                        // Any change of user, password, app name or app version clears local data,
                        // so the previous account's data is not reused.
                        wipeData();

                        // The new model is not stored here; onJoin stores it only after the socket
                        // has joined.
                        authModel = initAuthModel(username, password, clientAppName, appVersion);

                    } else {
                        authModel = am;
                    }
                } catch (GeneralSecurityException e) {
                    Log.e(tag, e.getMessage(), e);
                    handleError(ErrorBuilder.build(ErrorType.CLIENT_ERROR, "10601"));
                    return;
                }

                // The result arrives later through onJoin or onError.
                grid.getPhoenixSocketInternal().connectWithUsernameAndPassword(grid.getMainEndpoint(),
                        username, password, clientAppName, appVersion, authModel.getDeviceId());
            });
        }
    }

    /**
     * An empty token gives 10604. The stored model is reused only when no Hawk prefs exist. A
     * reused model keeps its stored credentials and no data is wiped. If setToken fails on it, the
     * error is only logged and the connect goes ahead.
     */
    @Override
    public synchronized void connectWithToken(String token, String clientAppName,
                                              String appVersion) {
        executor.execute(() -> {
            if (TextUtils.isEmpty(token)) {
                handleError(ErrorBuilder.build(ErrorType.CLIENT_ERROR, "10604"));
                return;
            }

            if ((state == ConnState.CONNECTED) ||
                    (state == ConnState.CONNECTING)) {
                return;
            }

            Log.d(tag, "Connecting...");
            notifyObservers(setState(ConnState.CONNECTING));

            isOfflineMode.set(false);

            AuthModel am = null;
            if (!HawkDetectionHelper.Companion.doesHawkPrefsExist(grid.getContext())) {
                am = AuthModelProvider.INSTANCE.fetchActiveModel();
            }

            if (am != null) {
                authModel = am;
                try {
                    authModel.setToken(token);
                } catch (GeneralSecurityException e) {
                    Log.e(tag, e.getMessage(), e);
                }
            } else {
                try {
                    authModel = initAuthModelWithToken(token, clientAppName, appVersion);
                } catch (GeneralSecurityException e) {
                    Log.e(tag, e.getMessage(), e);
                    handleError(ErrorBuilder.build(ErrorType.CLIENT_ERROR, "10601"));
                    return;
                }
            }
            grid.getPhoenixSocketInternal().connectWithToken(grid.getMainEndpoint(), token,
                    clientAppName, appVersion, authModel.getDeviceId());
        });
    }

    /**
     * Clears the call log helper, the roster, phonebook, chat room, call log and chat message
     * stores, and the stored auth model. The next reconnect then finds no model.
     */
    private void wipeData() {
        CallLogHelper.getInstance().reset();
        RosterProvider.INSTANCE.delete(null);
        PhonebookProvider.INSTANCE.delete(null);
        ChatRoomProvider.INSTANCE.delete(null);
        CallLogProvider.INSTANCE.delete(null);
        AuthModelProvider.INSTANCE.deleteModel();
        ChatMessageProvider.INSTANCE.deleteAllChatMessages();
    }

    /**
     * Local state changes only after the server confirms the logout: the flag is cleared, the
     * state becomes NOT_LOGGED_IN without notifying anyone, and the socket closes. On error
     * nothing changes. The callback must not be null.
     */
    @Override
    public synchronized void disconnect(Callback callback) {
        executor.execute(() -> {
            ObjectNode emptyPayload = new ObjectMapper().createObjectNode();

            grid.getAuthChannelInternal().push("logout", emptyPayload, new PushCallback() {
                @Override
                public void onSuccess() {
                    Log.v(tag, "Auth channel logged out SUCCESS");

                    DataStoreManager.putBooleanSync("user_logged_in_key", false);
                    isOfflineMode.set(false);
                    setState(ConnState.NOT_LOGGED_IN);
                    grid.getPhoenixSocketInternal().disconnect();

                    callback.onSuccess();
                }

                @Override
                public void onError(GridError error) {
                    Log.v(tag, "Auth channel NOT logged out");
                    callback.onError();
                }
            });
        });
    }

    /**
     * Runs on the caller's thread, not the executor. It expects the reply payload to have the form
     * {"response":{"token":...}}. The two onError overloads pass the callback either the error
     * message or the whole envelope as text.
     */
    @Override
    public void generateExternalToken(TokenCallback callback) {
        final ObjectNode emptyPayload = new ObjectMapper().createObjectNode();

        EnvelopeCallback envelopeCallback = new EnvelopeCallback() {
            @Override
            public void onError(GridError error) {
                Log.v(tag, "Auth channel generateExternalToken onError - " + error.getErrorMessage());
                callback.onError(error.getErrorMessage());
            }

            @Override
            public void onSuccess(Envelope envelope) {
                Log.v(tag, "Auth channel generateExternalToken SUCCESS - " + envelope.toString());
                String token = envelope.getPayload().get("response").get("token").asText();
                callback.onSuccess(token);
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);
                Log.v(tag, "Auth channel generateExternalToken onError - " + envelope.toString());
                callback.onError(envelope.toString());
            }
        };

        grid.getAuthChannelInternal().push("generate_external_token", emptyPayload, envelopeCallback);
    }

    /**
     * Asks the socket directly rather than reading `state`, so the answer can differ from
     * getConnectionState.
     */
    @Override
    public boolean isConnected() {
        final boolean connected = grid.getPhoenixSocketInternal().isConnected();
        if (connected) {
            Log.v(tag, "Connected: true");
        } else {
            Log.w(tag, "Connected: false");
        }

        return connected;
    }

    @Override
    public boolean isOfflineMode() {
        return isOfflineMode.get();
    }

    /**
     * The callback runs on the executor thread, and only when a stored model exists and its
     * username can be read. Otherwise nothing is called back and the problem is only logged.
     */
    @Override
    public void getLastLoggedUsername(GetUsernameCallback callback) {
        Log.w(tag, "We are about to obtain auth. information");

        executor.execute(()-> {
            try {

                AuthModel authModel = AuthModelProvider.INSTANCE.fetchActiveModel();
                if (authModel != null) {
                    try {
                        callback.onGetUsername(authModel.getUsername());
                    } catch (GeneralSecurityException e) {
                        Log.e(tag, e.getMessage(), e);
                    }
                } else {
                    Log.w(tag, "No auth. model obtained");
                }
            } catch (IllegalStateException e) {
                Log.e(tag, Objects.requireNonNull(e.getMessage()));
            }
        });
    }

    @Override
    public SettingsState getUserSettings() {
        return grid.getSettingsChannelInternal().getSettingsState();
    }

    @Override
    public ConnState getConnectionState() {
        return state;
    }

    /**
     * The guards run in order on the caller's thread while holding the lock. For example,
     * DISCONNECTED with the flag set and no Hawk prefs announces CONNECTING to external observers
     * and queues the attempt. A second call then stops at the CONNECTING guard.
     */
    @Override
    public synchronized void reconnect() {
        Log.d(tag, "reconnect() called");

        if (state == ConnState.NOT_LOGGED_IN || state == ConnState.CONNECTING) {
            Log.d(tag, "reconnect() already called or not logged in");
            return;
        }

        // CONNECTED while the socket is down goes on to reconnect.
        if (state == ConnState.CONNECTED && this.isConnected()) {
            Log.d(tag, "reconnect() ignored: already connected and connection is active");
            return;
        }

        if (HawkDetectionHelper.Companion.doesHawkPrefsExist(grid.getContext())) {
            Log.d(tag, "Hawk detected, database is corrupted");
            return;
        }

        // When the flag is missing, the state falls back to NOT_LOGGED_IN without notifying
        // anyone.
        boolean loggedIn = DataStoreManager.getBooleanSync("user_logged_in_key", false);
        if (!loggedIn) {
            setState(ConnState.NOT_LOGGED_IN);
            Log.d(tag, "User is not logged in");
            return;
        }

        setState(ConnState.CONNECTING);
        notifyObservers(ConnState.CONNECTING);

        executor.execute(() -> {
            // No heartbeat runs during the attempt; it starts again when onJoin reports CONNECTED
            // internally.
            this.stopHeartBeat();

            if (!DataManager.FILESYSTEM.isReady()) {
                Log.w(tag, "Reconnect deferred because the local database is not ready.");
                ConnState eState = setState(ConnState.DISCONNECTED);
                notifyObservers(eState);
                return;
            }

            AuthModel am = AuthModelProvider.INSTANCE.fetchActiveModel();

            // The flag says logged in but no model is stored: the flag is cleared and error 10605
            // goes to the event bus, not to listeners.
            if (am == null) {
                Log.e(tag, "Invalid local auth state: loggedIn=true but AuthModel is missing. Forcing login.");
                DataStoreManager.putBooleanSync("user_logged_in_key", false);
                isOfflineMode.set(false);
                setState(ConnState.NOT_LOGGED_IN);
                EventBus.getDefault().post(ErrorBuilder.build(ErrorType.CLIENT_ERROR, "10605"));
                return;
            }

            // A model without an environment takes the current endpoint URL. A different URL wipes
            // local data and sets NOT_LOGGED_IN without notifying anyone.
            if (TextUtils.isEmpty(am.getEnvironment())) {
                am.setEnvironment(grid.getMainEndpoint().getUrl());
            } else if (!Objects.equals(am.getEnvironment(), grid.getMainEndpoint().getUrl())) {
                Log.e(tag, "wrong environment - server url changed");
                wipeData();

                setState(ConnState.NOT_LOGGED_IN);
                return;
            }

            if (am.getActive() == 0) {
                Log.e(tag, "Auth model should never be inactive.");
                ConnState eState = setState(ConnState.DISCONNECTED);
                notifyObservers(eState);
                return;
            }

            Log.w(tag, "Reconnecting.");

            // Offline mode is turned on before the socket call, so it is true while the attempt is
            // pending.
            isOfflineMode.set(true);

            authModel = am;

            try {
                // A stored token is used first. An empty token, for example after YFZ01007, falls
                // back to the stored username and password. If either can't be read, data is wiped
                // and the state becomes NOT_LOGGED_IN.
                if (!TextUtils.isEmpty(am.getToken())) {
                    grid.getPhoenixSocketInternal().connectWithToken(grid.getMainEndpoint(), authModel.getToken(),
                            authModel.getAppName(), authModel.getAppVersion(), authModel.getDeviceId());
                } else {
                    grid.getPhoenixSocketInternal().connectWithUsernameAndPassword(grid.getMainEndpoint(), authModel.getUsername(),
                            authModel.getPassword(), authModel.getAppName(), authModel.getAppVersion(), authModel.getDeviceId());
                }
            } catch (GeneralSecurityException e) {
                Log.e(tag, e.getMessage(), e);
                wipeData();
                setState(ConnState.NOT_LOGGED_IN);
            }
        });
    }

    private void logGridError(GridError error) {
        String errorMessage = error.getErrorMessage();
        String errorCode = error.getErrorCode();
        Log.w(tag, String.format("Handle error: [ %s ][ %s ]", errorCode, errorMessage));
    }

    /**
     * Changes the error in place, so listeners get the shorter text; a null message also becomes
     * "Failed to connect.".
     */
    private void formatGridError(GridError error) {
        if (error.getErrorMessage() == null ||
                error.getErrorMessage().toLowerCase().contains("failed to connect")) {
            error.setErrorMessage("Failed to connect.");
        }
    }

    /**
     * The task returns whether the beat completed. A failed beat calls setDisconnected, which
     * closes the socket and announces DISCONNECTED.
     */
    @Override
    public synchronized void startHeartBeat() {
        Log.d(tag, "Start HeartBeat: " + this);
        HeartBeat.INSTANCE.startHeartBeat(() -> {
            if (grid != null) {
                boolean isHeartBeatCompleted = grid.heartBeat();
                if (!isHeartBeatCompleted) {
                    setDisconnected();
                }
                return isHeartBeatCompleted;
            } else {
                Log.e(tag, "No Grid available.");
                return false;
            }
        });
    }

    @Override
    public synchronized void stopHeartBeat() {
        Log.d(tag, "Stop HeartBeat: " + this);
        HeartBeat.INSTANCE.stopHeartBeat();
    }

    /**
     * Marks the model active and records the current endpoint URL, so reconnect's active and
     * environment checks pass against the same endpoint. No token is set here.
     */
    private AuthModel initAuthModel(String username, String password, String clientAppName, String appVersion) throws GeneralSecurityException {
        AuthModel newAuthModel = new AuthModel();
        newAuthModel.setUsername(username);
        newAuthModel.setPassword(password);
        newAuthModel.setActive(1);
        newAuthModel.setAppName(clientAppName);
        newAuthModel.setAppVersion(appVersion);
        newAuthModel.setEnvironment(grid.getMainEndpoint().getUrl());
        return newAuthModel;
    }

    /**
     * Only stops the heartbeat on the executor; the socket and `state` are left as they are.
     */
    @Override
    public synchronized void disconnectTemporarily() {
        executor.execute(this::stopHeartBeat);
    }

    /**
     * Username and password are null. Token time and interval are set here because only this path
     * creates a model that holds a token alone.
     */
    private AuthModel initAuthModelWithToken(String token, String clientAppName, String appVersion) throws GeneralSecurityException {
        AuthModel newAuthModel = initAuthModel(null, null, clientAppName, appVersion);
        newAuthModel.setToken(token);
        newAuthModel.setTokenGeneratedTime(TimeConversionHelper.getCurrentTimeUTC());
        newAuthModel.setTokenExpiryInterval(8640000);
        return newAuthModel;
    }

    /**
     * Does not notify anyone; it returns the new state so callers can pass it straight to
     * notifyObservers.
     */
    private synchronized ConnState setState(ConnState newState) {
        Log.d(tag, "setState() called with: newState = [" + newState + "]");
        return this.state = newState;
    }

    /**
     * Queued so that it runs after any pending connect or reconnect task. DISCONNECTED goes only
     * to external observers.
     */
    @Override
    public synchronized void setDisconnected() {
        executor.execute(() -> {
            grid.getPhoenixSocketInternal().disconnect();
            notifyObservers(setState(ConnState.DISCONNECTED));
        });
    }

    /**
     * NOT_LOGGED_IN has no case, so listeners never hear of it. For ERROR, data[0] must be the
     * GridError, which goes through the error manager before delivery.
     */
    @Override
    protected void notifyObservers(final ConnState event, final Object... data) {
        for (AuthListener listener : mSubscriberList) {
            switch (event) {
                case CONNECTED:
                    listener.onConnected();
                    break;
                case DISCONNECTED:
                    listener.onDisconnected();
                    break;
                case ERROR:
                    GridError originalError = (GridError) data[0];
                    listener.onError(grid.getErrorManager().prepareGridError(originalError));
                    break;
                case CONNECTING:
                    listener.onConnecting();
                    break;
            }
        }
    }

    /**
     * The heartbeat is started or stopped once per call, before the loop and even when no listener
     * is registered. ERROR is delivered raw here, unlike on the external path.
     */
    @Override
    protected void notifyInternalObservers(ConnState event, Object... data) {
        Iterator<AuthListener> iterator = mSubscriberInternalList.iterator();

        if (event == ConnState.CONNECTED) {
            startHeartBeat();
        }
        if (event == ConnState.DISCONNECTED) {
            stopHeartBeat();
        }

        while (iterator.hasNext()) {
            AuthListener listener = iterator.next();
            switch (event) {
                case CONNECTED:
                    listener.onConnected();
                    break;
                case DISCONNECTED:
                    listener.onDisconnected();
                    break;
                case ERROR:
                    listener.onError((GridError) data[0]);
                    break;
                case CONNECTING:
                    listener.onConnecting();
                    break;
            }
        }
    }
}
