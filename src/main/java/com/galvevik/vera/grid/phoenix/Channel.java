package com.galvevik.vera.grid.phoenix;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Phoenix channel on one topic of a {@link Socket}. It is joined with phx_join and the payload
 * given to {@link Socket#chan}; server events of its topic go to the callbacks bound with
 * {@link #on}. The socket routes a topic's events to the channel that joined it last.
 */
public class Channel {

    static final String JOIN = "phx_join";
    static final String LEAVE = "phx_leave";
    static final String REPLY = "phx_reply";
    static final String ERROR = "phx_error";
    static final String CLOSE = "phx_close";

    private final String tag = "Channel";
    private final String topic;
    private final JsonNode payload;
    private final Socket socket;
    private final ConcurrentHashMap<String, List<IMessageCallback>> bindings = new ConcurrentHashMap<>();
    private volatile ChannelState state = ChannelState.CLOSED;

    Channel(String topic, JsonNode payload, Socket socket) {
        this.topic = topic;
        this.payload = payload;
        this.socket = socket;
    }

    /**
     * Sends phx_join. Throws IllegalStateException when this channel, or another channel of the
     * same topic on the socket, is joined or joining already (use forceJoin(true) to join again),
     * and IOException when the socket can't send.
     */
    public Push join() throws IOException, IllegalStateException {
        return forceJoin(false);
    }

    /**
     * With force, joins even when the topic is joined already: the channel joined before stops
     * receiving the topic's events, and the server's reply to this join carries the current state.
     */
    public Push forceJoin(boolean force) throws IOException, IllegalStateException {
        if (!force) {
            Channel current = socket.getChannel(topic);
            if (state == ChannelState.JOINED || state == ChannelState.JOINING
                    || (current != null && current != this
                    && (current.state == ChannelState.JOINED || current.state == ChannelState.JOINING))) {
                throw new IllegalStateException("Channel already joined: " + topic);
            }
        }
        socket.register(this);
        state = ChannelState.JOINING;
        final Push push;
        try {
            push = socket.send(topic, JOIN, payload);
        } catch (IOException e) {
            state = ChannelState.ERRORED;
            throw e;
        }
        push.onReply(() -> {
            // A later join of this channel owns the state from then on.
            if (state == ChannelState.JOINING) {
                state = "ok".equals(push.getReplyStatus()) ? ChannelState.JOINED : ChannelState.ERRORED;
            }
        });
        return push;
    }

    /**
     * Sends an event with its payload (an empty object for null). phx_leave closes the channel
     * once the server replies. Throws IllegalStateException when the channel is not joined and
     * IOException when the socket can't send.
     */
    public Push push(String event, JsonNode payload) throws IOException, IllegalStateException {
        if (state != ChannelState.JOINED) {
            throw new IllegalStateException("Channel not joined: " + topic + " (" + state + ")");
        }
        final Push push = socket.send(topic, event, payload);
        if (LEAVE.equals(event)) {
            push.onReply(this::close);
        }
        return push;
    }

    /**
     * Binds a callback to a server event of this topic; several callbacks may share one event.
     */
    public void on(String event, IMessageCallback callback) {
        List<IMessageCallback> list = bindings.computeIfAbsent(event, key -> new CopyOnWriteArrayList<>());
        list.add(callback);
    }

    /**
     * True while the channel is joined on a connected socket.
     */
    public boolean canPush() {
        return state == ChannelState.JOINED && socket.isConnected();
    }

    /**
     * Stops the channel locally: it leaves the socket's routing and drops its callbacks. The
     * server is not told; push phx_leave first for that.
     */
    public void close() {
        state = ChannelState.CLOSED;
        socket.unregister(this);
        bindings.clear();
    }

    public String getTopic() {
        return topic;
    }

    public ChannelState getState() {
        return state;
    }

    boolean isJoined() {
        return state == ChannelState.JOINED;
    }

    /**
     * Called by the socket for each server event of this topic except replies.
     */
    void trigger(Envelope envelope) {
        String event = envelope.getEvent();
        if (ERROR.equals(event)) {
            state = ChannelState.ERRORED;
        } else if (CLOSE.equals(event)) {
            state = ChannelState.CLOSED;
        }
        List<IMessageCallback> list = bindings.get(event);
        if (list == null) {
            Log.v(tag, "No binding for " + topic + " / " + event);
            return;
        }
        for (IMessageCallback callback : list) {
            callback.onMessage(envelope);
        }
    }

    /**
     * Called when the socket drops the channel.
     */
    void detach() {
        state = ChannelState.CLOSED;
    }

    @Override
    public String toString() {
        return "Channel{topic='" + topic + "', state=" + state + "}";
    }
}
