/*
 * Runs a Phoenix v1 client over an OkHttp websocket: connect() opens it, onFrame parses each
 * frame, replies are matched to their Push by ref through the pending map, and other events go to
 * the channel registered for their topic. Channels call register, unregister and send; each send
 * schedules a timeout on the shared timer thread, which also runs reconnects. The Listener ignores
 * events of any websocket other than the current one, so connect() can replace a socket without
 * the old one's close reaching the callbacks.
 */
package com.galvevik.vera.grid.phoenix;

import android.util.Log;

import com.galvevik.vera.grid.GridProvider;
import com.galvevik.vera.grid.configuration.Configuration;
import com.galvevik.vera.grid.configuration.Endpoint;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Phoenix v1 client socket over an OkHttp websocket. Frames are JSON objects {"topic", "event",
 * "payload", "ref"}; pushes are answered by phx_reply frames with the same ref, heartbeats go to
 * topic "phoenix". The OkHttp client comes from {@link OkHttpClientProvider} for the grid
 * configuration's endpoint of the URI's host, so its certificate pin applies.
 */
public class Socket {

    /** Time a push waits for its reply. */
    static final long PUSH_TIMEOUT_MS = 10000L;
    /** Time before a failed socket with reconectOnFailure connects again. */
    static final long RECONNECT_DELAY_MS = 5000L;

    /**
     * Heartbeats use this topic and event; their replies are matched through heartbeatRef, not
     * through pending.
     */
    private static final String PHOENIX = "phoenix";
    private static final String HEARTBEAT = "heartbeat";
    /**
     * Normal close code, used for disconnect, a lost heartbeat, replacing a socket and answering a
     * server close.
     */
    private static final int NORMAL_CLOSURE = 1000;

    private final String tag = "Socket";
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Refs run 1, 2, 3 as strings and are shared by pushes and heartbeats, so one reply ref never
     * matches two messages.
     */
    private final AtomicLong refCounter = new AtomicLong();
    private final List<ISocketOpenCallback> openCallbacks = new CopyOnWriteArrayList<>();
    private final List<ISocketClosingCallback> closingCallbacks = new CopyOnWriteArrayList<>();
    private final List<ISocketCloseCallback> closeCallbacks = new CopyOnWriteArrayList<>();
    private final List<IErrorCallback> errorCallbacks = new CopyOnWriteArrayList<>();
    private final List<IMessageCallback> messageCallbacks = new CopyOnWriteArrayList<>();
    /** The channel that joined each topic last. */
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    /**
     * Pushes waiting for a reply, by ref; a push leaves this map on its reply, its timeout or a
     * failed write, whichever comes first.
     */
    private final Map<String, Push> pending = new ConcurrentHashMap<>();
    /** Push timeouts and reconnects of all sockets. */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        // A daemon thread, so this shared timer does not keep the JVM from exiting; its single
        // thread runs every timeout and reconnect in turn.
        Thread thread = new Thread(r, "phoenix-socket-timer");
        thread.setDaemon(true);
        return thread;
    });

    private String endpointUri;
    /**
     * Volatile because the OkHttp listener thread, the timer thread and callers all read it; set
     * in connect() and cleared on close or failure.
     */
    private volatile WebSocket webSocket;
    private volatile boolean connected;
    private volatile boolean reconnectOnFailure;
    /**
     * Ref of the heartbeat still awaiting its reply, or null; heartBeat() sets it and a matching
     * phx_reply clears it.
     */
    private volatile String heartbeatRef;
    /**
     * Guarded by this socket's monitor; at most one reconnect waits at a time.
     */
    private ScheduledFuture<?> reconnectTask;

    public Socket() {
    }

    public void setEndpointUri(String endpointUri) {
        this.endpointUri = endpointUri;
    }

    public Socket onOpen(ISocketOpenCallback callback) {
        openCallbacks.add(callback);
        return this;
    }

    public Socket onClosing(ISocketClosingCallback callback) {
        closingCallbacks.add(callback);
        return this;
    }

    public Socket onClose(ISocketCloseCallback callback) {
        closeCallbacks.add(callback);
        return this;
    }

    public Socket onError(IErrorCallback callback) {
        errorCallbacks.add(callback);
        return this;
    }

    public Socket onMessage(IMessageCallback callback) {
        messageCallbacks.add(callback);
        return this;
    }

    /**
     * With true, a connection that fails (not one closed by either side) is tried again after
     * RECONNECT_DELAY_MS, until disconnect() or clearCallbacks().
     */
    public void reconectOnFailure(boolean reconnect) {
        this.reconnectOnFailure = reconnect;
    }

    /**
     * Opens the websocket to the endpoint URI; the open callbacks run once it is up. Throws
     * IOException when no valid ws/wss URI is set.
     */
    public synchronized void connect() throws IOException {
        if (endpointUri == null) {
            throw new IOException("No endpoint URI set.");
        }
        HttpUrl url = HttpUrl.parse(endpointUri.replaceFirst("^ws", "http"));
        if (url == null) {
            throw new IOException("Invalid endpoint URI: " + endpointUri);
        }
        // The old websocket is closed before the new one replaces it; its later events fail
        // isCurrent and reach no callback.
        if (webSocket != null) {
            Log.w(tag, "connect() called while a websocket exists; it is closed first.");
            webSocket.close(NORMAL_CLOSURE, null);
            webSocket = null;
        }
        // A pending reconnect would call connect() again, so it is dropped; heartbeatRef is reset
        // so the new connection does not inherit an unanswered heartbeat.
        cancelReconnect();
        heartbeatRef = null;
        Request request = new Request.Builder().url(url).build();
        // connected stays false until the listener's onOpen, so send() before then throws
        // IOException.
        webSocket = obtainClient(url).newWebSocket(request, new Listener());
    }

    /**
     * Closes the websocket normally and stops reconnecting; the closing and close callbacks follow
     * from the close handshake.
     */
    public synchronized void disconnect() {
        cancelReconnect();
        // Cleared so a failure during the close handshake does not schedule a reconnect.
        reconnectOnFailure = false;
        WebSocket current = webSocket;
        // webSocket is kept until onClosed, but with connected false isConnected() already returns
        // false.
        connected = false;
        if (current != null) {
            current.close(NORMAL_CLOSURE, "disconnect");
        }
    }

    public boolean isConnected() {
        return connected && webSocket != null;
    }

    /**
     * Returns a channel for the topic, joined with the given payload on join(). It receives the
     * topic's events once it joins.
     */
    public Channel chan(String topic, JsonNode payload) {
        return new Channel(topic, payload, this);
    }

    /**
     * Drops every callback and stops reconnecting, so this socket reports nothing more.
     */
    public void clearCallbacks() {
        openCallbacks.clear();
        closingCallbacks.clear();
        closeCallbacks.clear();
        errorCallbacks.clear();
        messageCallbacks.clear();
        synchronized (this) {
            cancelReconnect();
            reconnectOnFailure = false;
        }
    }

    public void removeAllChannels() {
        synchronized (channels) {
            for (Channel channel : channels.values()) {
                channel.detach();
            }
            channels.clear();
        }
    }

    /**
     * Sends a heartbeat. Returns this socket, or null when it is not connected, the heartbeat can't
     * be sent, or the previous heartbeat got no reply (the connection is then closed).
     */
    public Socket heartBeat() {
        WebSocket current = webSocket;
        if (!connected || current == null) {
            return null;
        }
        // A ref still set means the last heartbeat got no phx_reply before this call, so the
        // interval between calls acts as the heartbeat timeout.
        if (heartbeatRef != null) {
            Log.w(tag, "Heartbeat " + heartbeatRef + " got no reply; closing the connection.");
            heartbeatRef = null;
            current.close(NORMAL_CLOSURE, "heartbeat timeout");
            return null;
        }
        String ref = nextRef();
        Envelope envelope = new Envelope(PHOENIX, HEARTBEAT, JsonNodeFactory.instance.objectNode(), ref);
        // Set before the write so a reply that arrives at once still matches; cleared again if the
        // write fails.
        heartbeatRef = ref;
        if (!write(envelope)) {
            heartbeatRef = null;
            return null;
        }
        return this;
    }

    /**
     * Topic of each channel to whether it is joined.
     */
    public Map<String, Boolean> getChannels() {
        Map<String, Boolean> result = new LinkedHashMap<>();
        synchronized (channels) {
            for (Map.Entry<String, Channel> entry : channels.entrySet()) {
                result.put(entry.getKey(), entry.getValue().isJoined());
            }
        }
        return result;
    }

    Channel getChannel(String topic) {
        synchronized (channels) {
            return channels.get(topic);
        }
    }

    void register(Channel channel) {
        Channel previous;
        synchronized (channels) {
            // A new channel on a topic replaces the old one in routing; the old one is detached
            // outside the lock, which sets it to CLOSED.
            previous = channels.put(channel.getTopic(), channel);
        }
        if (previous != null && previous != channel) {
            previous.detach();
        }
    }

    void unregister(Channel channel) {
        synchronized (channels) {
            // Removes the entry only if this channel still owns the topic, so closing a replaced
            // channel leaves the newer one routed.
            if (channels.get(channel.getTopic()) == channel) {
                channels.remove(channel.getTopic());
            }
        }
    }

    /**
     * Sends one message and returns its push, which ends with the reply or after PUSH_TIMEOUT_MS.
     */
    Push send(String topic, String event, JsonNode payload) throws IOException {
        if (!isConnected()) {
            throw new IOException("Socket not connected.");
        }
        Envelope envelope = new Envelope(topic, event,
                payload == null ? JsonNodeFactory.instance.objectNode() : payload, nextRef());
        final Push push = new Push(envelope);
        // Registered before writing so a reply that comes back before the timeout is scheduled
        // still finds its push.
        pending.put(push.getRef(), push);
        if (!write(envelope)) {
            pending.remove(push.getRef());
            throw new IOException("Couldn't send " + event + " on " + topic);
        }
        // The timeout fires the push only if it is still pending; a reply that removed it first
        // wins, and Push also cancels this task when it completes.
        push.setTimeoutTask(TIMER.schedule(() -> {
            if (pending.remove(push.getRef()) != null) {
                Log.w(tag, "Push timed out: " + envelope);
                push.timeout();
            }
        }, PUSH_TIMEOUT_MS, TimeUnit.MILLISECONDS));
        return push;
    }

    private boolean write(Envelope envelope) {
        WebSocket current = webSocket;
        if (current == null) {
            return false;
        }
        return current.send(envelope.toJson().toString());
    }

    private String nextRef() {
        return String.valueOf(refCounter.incrementAndGet());
    }

    private OkHttpClient obtainClient(HttpUrl url) {
        String authority = (url.isHttps() ? "wss://" : "ws://") + url.host()
                + (url.port() == HttpUrl.defaultPort(url.scheme()) ? "" : ":" + url.port());
        Configuration configuration = GridProvider.INSTANCE.getConfiguration();
        // Without a grid configuration an endpoint is built from the authority alone.
        Endpoint endpoint = configuration != null ? configuration.getEndpoint(authority)
                : new Endpoint(authority, authority, url.isHttps());
        return OkHttpClientProvider.INSTANCE.obtain(endpoint);
    }

    private void cancelReconnect() {
        if (reconnectTask != null) {
            reconnectTask.cancel(false);
            reconnectTask = null;
        }
    }

    private synchronized void scheduleReconnect() {
        // Returns when reconnecting is off or a reconnect is already waiting, so repeated failures
        // schedule only one.
        if (!reconnectOnFailure || reconnectTask != null) {
            return;
        }
        reconnectTask = TIMER.schedule(() -> {
            synchronized (Socket.this) {
                // Cleared first so a failure of the new connection can schedule the next attempt.
                reconnectTask = null;
            }
            try {
                Log.i(tag, "Reconnecting to " + endpointUri);
                connect();
            } catch (IOException e) {
                Log.e(tag, "Reconnect failed: ", e);
            }
        }, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void onFrame(String text) {
        Envelope envelope;
        try {
            JsonNode node = mapper.readTree(text);
            // A missing or JSON null ref becomes null, so server broadcasts never match a pending
            // push or heartbeat.
            JsonNode ref = node.get("ref");
            envelope = new Envelope(node.path("topic").asText(null), node.path("event").asText(null),
                    node.get("payload"), ref == null || ref.isNull() ? null : ref.asText());
        } catch (IOException e) {
            Log.e(tag, "Unreadable frame: " + text, e);
            return;
        }
        // Socket-level message callbacks see every parsed frame, replies and heartbeat replies
        // included, before routing.
        for (IMessageCallback callback : messageCallbacks) {
            callback.onMessage(envelope);
        }
        String ref = envelope.getRef();
        if (Channel.REPLY.equals(envelope.getEvent())) {
            if (ref != null && ref.equals(heartbeatRef)) {
                heartbeatRef = null;
            }
            // A reply whose push already timed out finds nothing in pending and is dropped.
            Push push = ref == null ? null : pending.remove(ref);
            if (push != null) {
                push.reply(envelope);
            }
            return;
        }
        // Events other than replies go only to the channel registered for their topic; a topic no
        // channel joined is dropped.
        Channel channel = getChannel(envelope.getTopic());
        if (channel != null) {
            channel.trigger(envelope);
        }
    }

    private final class Listener extends WebSocketListener {

        /**
         * Compares with the current websocket, so events from one replaced by connect() are
         * ignored.
         */
        private boolean isCurrent(WebSocket socket) {
            return socket == webSocket;
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            if (!isCurrent(socket)) {
                return;
            }
            Log.d(tag, "onOpen: " + response);
            connected = true;
            for (ISocketOpenCallback callback : openCallbacks) {
                callback.onOpen();
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            if (isCurrent(socket)) {
                onFrame(text);
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            if (!isCurrent(socket)) {
                return;
            }
            Log.d(tag, "onClosing: " + code + " " + reason);
            connected = false;
            // Answers the server's close so the handshake completes and onClosed follows.
            socket.close(NORMAL_CLOSURE, null);
            for (ISocketClosingCallback callback : closingCallbacks) {
                callback.onClosing();
            }
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            if (!isCurrent(socket)) {
                return;
            }
            Log.d(tag, "onClosed: " + code + " " + reason);
            connected = false;
            webSocket = null;
            for (ISocketCloseCallback callback : closeCallbacks) {
                callback.onClose();
            }
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            if (!isCurrent(socket)) {
                return;
            }
            Log.w(tag, "onFailure: " + t + ", response: " + response);
            connected = false;
            webSocket = null;
            // Only failures schedule a reconnect; a normal close through onClosed does not.
            scheduleReconnect();
            // Falls back to toString() when the throwable has no message, so callbacks never get a
            // null reason.
            String reason = t.getMessage() != null ? t.getMessage() : t.toString();
            for (IErrorCallback callback : errorCallbacks) {
                callback.onError(reason);
            }
        }
    }
}
