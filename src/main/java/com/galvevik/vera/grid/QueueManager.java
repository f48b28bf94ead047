/*
 * Keeps queue subscribers supplied with whole queue snapshots taken from the queue channel. A
 * queue_full push is parsed into queue details, agents and callers and delivered as three events
 * in that order. Each diff push is ignored as data and only triggers a new fetch_all request,
 * whose push callback carries no data, so snapshots reach subscribers only through the queue_full
 * listener. Every incoming push is handled on one single-thread executor, and fetchInProgress
 * allows only one fetch_all to be pending at a time. Login and logout report straight to the
 * callback passed in, not to subscribers.
 */
package com.galvevik.vera.grid;

import android.util.Log;

import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelStackListener;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.mapper.QueueMapper;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.galvevik.vera.grid.queue.IQueueManager;
import com.galvevik.vera.grid.queue.QueueAgentDiff;
import com.galvevik.vera.grid.queue.QueueCaller;
import com.galvevik.vera.grid.queue.QueueCallsDiff;
import com.galvevik.vera.grid.queue.QueueDetails;
import com.galvevik.vera.grid.queue.QueueListener;
import com.galvevik.vera.grid.queue.QueueLoginCallback;
import com.galvevik.vera.grid.queue.QueueLogoutCallback;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QueueManager extends GridConnectedManager<QueueListener, QueueManager.QueueEvent> implements IQueueManager, ChannelStackListener {


    enum QueueEvent {
        QUEUE_ALL,
        QUEUE_AGENTS,
        QUEUE_CALLERS,
        QUEUE_ALL_DIFF,
        QUEUE_CALLERS_DIFF,
        QUEUE_AGENTS_DIFF,
        QUEUE_UPDATE,
        QUEUE_LOGGED_IN,
        QUEUE_LOGGED_OUT,
        ERROR,
    }

    /**
     * Static but assigned in the constructor, so it stays null until the first instance exists and
     * is shared by all instances.
     */
    private static String tag;
    /**
     * These event names are the keys getListenerMap pairs with the listener fields below.
     */
    private static final String ON_QUEUE_FULL = "queue_full";
    public static final String ON_QUEUES_DIFF = "queue_queues_diff";
    public static final String ON_AGENTS_DIFF = "queue_agents_diff";
    public static final String ON_CALLERS_DIFF = "queue_callers_diff";

    /**
     * Written from push callbacks outside the synchronized block, so volatile makes the reset
     * visible to the next caller's check.
     */
    private volatile boolean fetchInProgress = false;

    /**
     * One worker thread means snapshot parsing and diff-triggered fetches run one at a time, in
     * arrival order, off the channel's callback thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public QueueManager() {
        tag = "QueueManager";

    }

    /**
     * Builds a new map on each call; the three diff events map to listeners that behave alike, all
     * re-fetching.
     */
    Map<String, IMessageCallback> getListenerMap() {
        Map<String, IMessageCallback> channelEventMap = new HashMap<>();
        channelEventMap.put(ON_QUEUE_FULL, mQueueFullListener);
        channelEventMap.put(ON_QUEUES_DIFF, mQueuesDiffListener);
        channelEventMap.put(ON_AGENTS_DIFF, mAgentsDiffListener);
        channelEventMap.put(ON_CALLERS_DIFF, mCallersDiffListener);
        return channelEventMap;
    }

    @Override
    public void onError(GridError gridError) {

    }

    @Override
    public void onJoin(Envelope envelope) {
        getAllQueues();
    }

    @Override
    public void getAllQueues() {
        // Checked before the flag is set, so an early return here never leaves fetchInProgress
        // stuck at true.
        if (!grid.getQueueChannelInternal().isJoined()) {
            Log.w(tag, "Channel is not joined, Skipping fetch all...");
            return;
        }
        // Check-and-set under the lock lets only one caller start a fetch; a call made while one
        // is pending returns with nothing queued. For example, a diff arriving mid-fetch causes no
        // second fetch.
        synchronized (this) {
            if (fetchInProgress) {
                return;
            }
            fetchInProgress = true;
        }
        // The flag is cleared on both outcomes, so a failed fetch does not block later ones.
        grid.getQueueChannelInternal().push("fetch_all", new ObjectMapper().createObjectNode(), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.d(tag, "fetchAll onSuccess() called");
                fetchInProgress = false;
            }

            @Override
            public void onError(GridError err) {
                Log.d(tag, "fetchAll onError() called: "+err.getErrorMessage());
                fetchInProgress = false;
            }
        });
    }

    /**
     * Logs into the queue and reports the result to the callback.
     */
    @Override
    public void login(String from, String to, String endpoint, QueueLoginCallback queueLoginCallback) {
        // The same from/to/endpoint mapping serves login and logout; only the pushed event name
        // differs.
        JsonNode jsonNode = QueueMapper.mapQueuePropertiesToJsonNode(from, to, endpoint);
        grid.getQueueChannelInternal().push("login", jsonNode, new PushCallback() {
            @Override
            public void onSuccess() {
                queueLoginCallback.onQueueLoginSuccess();
            }

            @Override
            public void onError(GridError err) {
                queueLoginCallback.onQueueLoginError(err);
            }
        });
    }

    /**
     * Logs out of the queue and reports the result to the callback.
     */
    @Override
    public void logout(String from, String to, String endpoint, QueueLogoutCallback queueLogoutCallback) {
        JsonNode jsonNode = QueueMapper.mapQueuePropertiesToJsonNode(from, to, endpoint);

        grid.getQueueChannelInternal().push("logout", jsonNode, new PushCallback() {
            @Override
            public void onSuccess() {
                queueLogoutCallback.onQueueLogoutSuccess();
            }

            @Override
            public void onError(GridError err) {
                queueLogoutCallback.onQueueLogoutError(err);
            }
        });
    }


    /**
     * The envelope is final so the lambda can capture it for parsing on the executor thread.
     */
    private final IMessageCallback mQueueFullListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(tag, "mQueueFullListener() called with: envelope = [" + envelope + "]");
            executor.execute(() -> eventFullQueue(envelope));
        }
    };

    private final IMessageCallback mQueuesDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(tag, "mQueuesDiffListener() called with: envelope = [" + envelope + "]");
            // The diff envelope's payload is not read; a full re-fetch replaces it.
            executor.execute(() -> eventGroupDiff());
        }
    };


    private final IMessageCallback mAgentsDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(tag, "mAgentsDiffListener() called with: envelope = [" + envelope + "]");
            executor.execute(() -> eventGroupDiff());
        }
    };

    private final IMessageCallback mCallersDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(tag, "mCallersDiffListener() called with: envelope = [" + envelope + "]");
            executor.execute(() -> eventGroupDiff());
        }
    };

    /**
     * Expects a payload with queue_queues as an iterable node; if that key is absent, get returns
     * null and the loop throws. Each queue node can yield several QueueDetails, and null nodes are
     * skipped.
     */
    private void eventFullQueue(Envelope envelope) {

        List<QueueDetails> queueDetails = new LinkedList<>();
        for (JsonNode queueNode : envelope.getPayload().get("queue_queues")) {
            if (queueNode != null) {
                queueDetails.addAll(QueueMapper.parseQueueDetails(queueNode));
            }
        }

        // Agents and callers are parsed before any event fires, so all three lists come from the
        // same envelope.
        List<?> queueAgents = QueueMapper.parseQueueAgentsDetails(envelope.getPayload().get("queue_agents"));
        List<QueueCaller> queueCallers = QueueMapper.parseQueueCallers(envelope.getPayload().get("queue_callers"));

        this.notifyObservers(QueueEvent.QUEUE_ALL, queueDetails);
        this.notifyObservers(QueueEvent.QUEUE_AGENTS, queueAgents);
        this.notifyObservers(QueueEvent.QUEUE_CALLERS, queueCallers);
    }


    /**
     * Runs on the executor thread, so the fetch_all push is issued from there and the single-fetch
     * rule in getAllQueues still applies.
     */
    private void eventGroupDiff() {
        getAllQueues();
    }


    @Override
    protected void notifyInternalObservers(QueueEvent event, Object... values) {

    }

    /**
     * Only six of the ten QueueEvent values have a case; QUEUE_UPDATE, QUEUE_LOGGED_IN,
     * QUEUE_LOGGED_OUT and ERROR reach the default and log once per subscriber. values[0] must
     * match the cast for its event; the list casts are unchecked, so a wrongly typed list fails
     * only when the listener reads it.
     */
    @Override
    protected void notifyObservers(QueueEvent event, Object... values) {
        for (QueueListener listener : mSubscriberList) {
            switch (event) {
                case QUEUE_ALL:
                    listener.onGetQueuesAll((List<QueueDetails>) values[0]);
                    break;
                case QUEUE_ALL_DIFF:
                    listener.onGetQueuesAllDiff((List) values[0]);
                    break;
                case QUEUE_AGENTS:
                    listener.onGetQueueAgents((List) values[0]);
                    break;
                case QUEUE_AGENTS_DIFF:
                    listener.onAgentsDiff((QueueAgentDiff) values[0]);
                    break;
                case QUEUE_CALLERS:
                    listener.onGetQueueCallers((List<QueueCaller>) values[0]);
                    break;
                case QUEUE_CALLERS_DIFF:
                    listener.onCallersDiff((QueueCallsDiff) values[0]);
                    break;
                default:
                    Log.e(tag, "Event not supported: " + event);

            }
        }
    }

}
