/*
 * Base for one server channel: join() takes a socket from the SocketProvider, opens the channel
 * named by getName() with a version-carrying join payload, and turns the server's "ok" or "error"
 * reply into a JOINED or ERROR event for internal subscribers. On JOINED, every callback stored
 * through addCallback is bound to the freshly created channel before subscribers hear about it.
 * Channels chain through dependOn: the dependent becomes an internal subscriber of another
 * channel, so that channel's JOINED triggers the dependent's join() and its errors are
 * re-broadcast. Subclasses supply names, error codes, API version and push(), and can fetch shared
 * objects from dependency providers keyed by class.
 */
package com.galvevik.vera.grid.channel;

import android.util.Log;

import com.galvevik.vera.grid.BaseManager;
import com.galvevik.vera.grid.SocketProvider;
import com.galvevik.vera.grid.base.EmptyJoinParams;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.mapper.EmptyJoinParamsMapper;
import com.galvevik.vera.grid.phoenix.Channel;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GridChannel extends BaseManager<ChannelListener, ChannelEvent>
        implements ChannelSubscription, ChannelListener {

    protected Channel channel;
    protected String tag;
    protected SocketProvider socketProvider;
    /**
     * Event name to handler, filled by addCallback and bound to the channel only on JOINED; adding
     * the same event again replaces its handler.
     */
    private final Map<String, IMessageCallback> callbacks = new HashMap<String, IMessageCallback>();
    /**
     * Providers keyed by Class object; registering the same class twice keeps only the last
     * provider.
     */
    private HashMap<Class, GridChannelDependencyProvider> dependencyProviders = new HashMap<>();

    protected ExecutorService executor = Executors.newSingleThreadExecutor();

    protected GridChannel() {
        tag = getClass().getSimpleName();
    }

    public abstract String getName();

    protected abstract String getErrorCode();

    protected abstract String getIoErrorCode();

    @Override
    public void onError(GridError error) {
        Log.d(tag, "onError() called with: error = [" + error + "]");
        notifyInternalObservers(ChannelEvent.ERROR, error);
    }

    @Override
    public void onJoin(Envelope envelope) {
        Log.d(tag, "onJoin() called");
        join();
    }

    @Override
    protected final void notifyObservers(final ChannelEvent event, final Object... data) {

        for (ChannelListener subscriber : mSubscriberList) {
            handleEvent(event, subscriber, data);
        }
    }

    @Override
    protected final void notifyInternalObservers(ChannelEvent event, Object... data) {
        // Handlers are bound before the loop below, so they are registered on the channel before
        // any subscriber reacts to the join.
        if (event.getEvent() == ChannelEvent.JOINED.getEvent()) {
            setUpListeners();
        }
        for (ChannelListener subscriber : mSubscriberInternalList) {
            handleEvent(event, subscriber, data);
        }
    }

    /**
     * Only JOINED and ERROR are handled here, matched by integer code, and any other event is
     * ignored unless a subclass overrides this method. Missing data falls back to an empty
     * Envelope or to a generic CHANNEL_ERROR whose message names the channel.
     */
    protected void handleEvent(ChannelEvent event, ChannelListener subscriber, Object[] data) {

        if (event.getEvent() == ChannelEvent.JOINED.getEvent()) {
            if (data != null && data.length > 0) {
                subscriber.onJoin((Envelope) data[0]);
            } else {
                subscriber.onJoin(new Envelope());
            }
        } else if (event.getEvent() == ChannelEvent.ERROR.getEvent()) {
            if (data != null && data.length > 0) {
                subscriber.onError((GridError) data[0]);
            } else {
                subscriber.onError(ErrorBuilder.transform(ErrorType.CHANNEL_ERROR,
                        "Error with channel: " + channel));
            }
        }
    }

    public void join() {
        Log.v(tag, "We are about to channel [ JOIN ]: " + getName());
        // A missing provider or a provider with no socket ends the attempt with an ERROR event
        // carrying the subclass's error code, before any channel is created.
        if (socketProvider == null || socketProvider.obtain() == null) {
            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR,
                    getErrorCode()));
            return;
        }


        // Each join creates a new channel object and replaces the field, which is why
        // setUpListeners rebinds every callback after each JOINED.
        channel = socketProvider.obtain().chan(getName(), getJoinPayload());

        try {
            // Each reply status maps to one internal event: "ok" to JOINED with no data, "error"
            // to ERROR with the envelope turned into a GridError.
            channel.join()
                    .receive("ok", new IMessageCallback() {
                        @Override
                        public void onMessage(final Envelope envelope) {
                            Log.d(tag, "join() onMessage() called with: envelope = [" + envelope.toString() + "]");
                            notifyInternalObservers(ChannelEvent.JOINED);
                        }
                    })
                    .receive("error", new IMessageCallback() {
                        @Override
                        public void onMessage(final Envelope envelope) {
                            notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder
                                    .transform(envelope));
                        }
                    });
        } catch (IOException | IllegalStateException e) {
            Log.e(tag, "join: ", e);
            notifyInternalObservers(ChannelEvent.ERROR,
                    ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
        }
    }

    public abstract void push(final String event, final JsonNode payload,
                              final PushCallback pushCallback)
            throws IllegalStateException, IllegalArgumentException;

    /**
     * Subscribes this channel to the given one, not the other way round: after that channel joins,
     * this one's onJoin runs join(), and that channel's errors reach this one's onError.
     */
    public void dependOn(GridChannel channel) {
        channel.subscribeInternal(this);
    }

    void addCallback(String event, IMessageCallback callback) {
        callbacks.put(event, callback);
    }

    void setSocketProvider(SocketProvider socketProvider) {
        this.socketProvider = socketProvider;
    }

    /**
     * Reads the channel field set in join(); callbacks added after a JOINED event are not bound
     * until the next JOINED.
     */
    private void setUpListeners() {
        for (Map.Entry<String, IMessageCallback> callbackEntry : callbacks.entrySet()) {
            Log.d(tag, "Listener, register: " + callbackEntry.getKey());
            channel.on(callbackEntry.getKey(), callbackEntry.getValue());
        }

    }

    public abstract String getChannelApiVersion();

    /**
     * Sends only the channel API version; subclasses needing more join parameters override this.
     */
    protected JsonNode getJoinPayload() {
        EmptyJoinParams params = new EmptyJoinParams(getChannelApiVersion());
        return EmptyJoinParamsMapper.MAP.toJson(params);
    }

    /**
     * Returns null when no provider was registered for the class; callers cast the result
     * themselves.
     */
    protected Object getDependency(Class dependencyClass) {
        GridChannelDependencyProvider dependencyProvider = dependencyProviders.get(dependencyClass);
        if (dependencyProvider != null) {
            return dependencyProvider.getDependency();
        }

        return null;
    }

    public void registerDependencyProvider(Class dependencyClass,
                                           GridChannelDependencyProvider dependencyProvider) {
        dependencyProviders.put(dependencyClass, dependencyProvider);
    }
}
