/*
 * Keeps a local call history store in step with two channel messages, a full snapshot and a diff,
 * and reports each outcome to two lists of listeners. Message callbacks, client registration and
 * unregistration are all queued onto one single-thread executor, so their work starts one at a
 * time in arrival order. A snapshot clears the store through CallLogProvider and inserts the
 * payload. A diff is merged per call leg: matched logs are updated in place and the rest are
 * inserted. Every result goes to internal observers first, then to public ones, and resetCounter
 * pushes a reset message on the grid's call log channel.
 */
package com.galvevik.vera.grid;

import android.util.Log;

import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.callhistory.CallLog;
import com.galvevik.vera.grid.callhistory.CallLogListener;
import com.galvevik.vera.grid.callhistory.CallLogMapper;
import com.galvevik.vera.grid.callhistory.CallLogProvider;
import com.galvevik.vera.grid.callhistory.ICallLogManager;
import com.galvevik.vera.grid.callhistory.clients.CallHistory;
import com.galvevik.vera.grid.callhistory.clients.CallHistoryDefault;
import com.galvevik.vera.grid.callhistory.clients.CallLogDataClient;
import com.galvevik.vera.grid.channel.ChannelStackListener;
import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.galvevik.vera.grid.utils.LogNonFatalsHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The type arguments bind the listener type and CALL_LOG_EVENT to the base class, whose subscriber
 * lists the two notify methods walk.
 */
public class CallLogManager extends GridConnectedManager<CallLogListener, CallLogManager.CALL_LOG_EVENT> implements ICallLogManager, ChannelStackListener {

    private String TAG = CallLogManager.class.getSimpleName();

    /**
     * CALL_LOG_ADDED and CALL_LOG_UPDATED are sent with one CallLog as data[0]; CALL_LOG_FULL and
     * CALL_LOG_ERROR need no data at dispatch.
     */
    enum CALL_LOG_EVENT {
        CALL_LOG_FULL,
        CALL_LOG_ADDED,
        CALL_LOG_UPDATED,
        CALL_LOG_ERROR
    }

    /**
     * These event names are the keys getListenerMap pairs with the snapshot and diff callbacks.
     */
    public static final String
        ON_CALL_HISTORY_ADD = "call_history_diff",
        ON_CALL_HISTORY_FULL = "call_history";

    /**
     * Only hands the envelope to the executor, so snapshot work leaves the calling thread and
     * queues behind any earlier message or client task.
     */
    private final IMessageCallback mCallFullListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mCallFullListener() called with: envelope = [" + envelope + "]");
            executor.execute(() -> callFullEvent(envelope));
        }
    };

    private final IMessageCallback mCallDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mCallDiffListener() called with: envelope = [" + envelope + "]");
            executor.execute(() -> callDiffEvent(envelope));
        }
    };

    /**
     * Declared after the two listeners, but they read it only when a message arrives, by which
     * point construction has set it.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Grid errors are only logged here; no observer is told.
     */
    @Override
    public void onError(GridError error) {
        Log.d(TAG, "onError() called with: error = [" + error + "]");
    }

    /**
     * Joining the channel starts no fetch; the store changes only when a snapshot or diff message
     * arrives.
     */
    @Override
    public void onJoin(Envelope e) {
        Log.d(TAG, "onJoin() called");

    }

    CallLogManager() {
    }

    /**
     * A fresh map is built on each call, pairing the full-history event with the snapshot callback
     * and the diff event with the diff callback.
     */
    Map<String, IMessageCallback> getListenerMap() {
        final Map<String, IMessageCallback> callListenerMap = new HashMap<>();
        callListenerMap.put(ON_CALL_HISTORY_FULL, mCallFullListener);
        callListenerMap.put(ON_CALL_HISTORY_ADD, mCallDiffListener);
        return callListenerMap;
    }

    /**
     * The CallHistory passed to onSuccess is ignored; obtain only decides whether the
     * delete-and-insert path or the error path runs.
     */
    private void callFullEvent(final Envelope envelope) {
        Log.d(TAG, "callFullEvent() called with: envelope = [" + envelope + "]");
        CallLogProvider.INSTANCE.obtain(new DataProviderObtainingCallback<CallHistory>() {
            @Override
            public void onSuccess(CallHistory maybeCallHistory) {
                // A full snapshot replaces the store: every local entry is deleted before the
                // payload is inserted. If the delete fails, nothing is inserted, observers get
                // CALL_LOG_ERROR and a non-fatal is logged.
                final boolean wasDeleted = CallLogProvider.INSTANCE.delete(null);
                if (wasDeleted) {
                    // The payload is parsed only after the delete succeeded, so a failed delete
                    // never reaches the mapper.
                    final CallHistory payloadCallHistory = CallLogMapper.MAP.fromJson(envelope.getPayload());
                    boolean wasInserted = CallLogProvider.INSTANCE.insert(payloadCallHistory, false);
                    if (wasInserted) {
                        // Both lists get the freshly read store, though notifyObservers ignores
                        // the data for CALL_LOG_FULL and just calls onCallLogList.
                        notifyInternalObservers(CALL_LOG_EVENT.CALL_LOG_FULL, CallLogProvider.INSTANCE.get());
                        notifyObservers(CALL_LOG_EVENT.CALL_LOG_FULL, CallLogProvider.INSTANCE.get());
                    } else {
                        notifyInternalObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
                        notifyObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
                        LogNonFatalsHelper.log(CallLogManager.class, "callFullEvent", new IllegalStateException("Unable to insert CallHistory data in database with this envelope: " + envelope.getPayload().toString()));
                    }
                } else {
                    notifyInternalObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
                    notifyObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
                    LogNonFatalsHelper.log(CallLogManager.class, "callFullEvent", new IllegalStateException("Unable to delete local CallHistory data from database"));
                }
            }

            @Override
            public void onError(String errorMessage) {
                // Like a failed insert, a failed obtain sends CALL_LOG_ERROR to observers.
                Log.e(TAG, "Couldn't update call list [2]: " + errorMessage);
                notifyInternalObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
                notifyObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
            }
        });
    }

    /**
     * The diff is parsed before obtain so the onError fallback below can insert it whole without
     * parsing again.
     */
    private void callDiffEvent(Envelope envelope) {
        Log.d(TAG, "callDiffEvent() called with: envelope = [" + envelope + "]");
        final CallHistory incomingCallHistory = CallLogMapper.MAP.fromJson(envelope.getPayload());
        CallLogProvider.INSTANCE.obtain(new DataProviderObtainingCallback<CallHistory>() {
            @Override
            public void onSuccess(CallHistory existingCallHistory) {
                List<CallLog> finalCallsToUpdate = new ArrayList<>();
                List<CallLog> finalCallsToInsert = new ArrayList<>();
                // process each incoming call log
                for (CallLog incomingLog : incomingCallHistory.getCalls()) {
                    // A null or empty session id both count as missing, and such a log skips the
                    // lookup entirely.
                    if (incomingLog.getSessionId() == null || incomingLog.getSessionId().isEmpty()) {
                        // no session tag means this can only be an insertion, not an update
                        finalCallsToInsert.add(incomingLog);
                    } else {
                        // lookup passed log against existing logs using session tag
                        CallLog existingLogWithFieldForUpdate = null;
                        // Linear scan where the first match wins; for example an incoming log with
                        // session "s1" and outgoing direction matches an existing "s1" outgoing
                        // log but not an "s1" incoming one.
                        for (CallLog existingCallLog : existingCallHistory.getCalls()) {
                            if (isSameCallLeg(existingCallLog, incomingLog)) {
                                existingLogWithFieldForUpdate = existingCallLog;
                                break;
                            }
                        }
                        if (existingLogWithFieldForUpdate != null) {
                            // apply new fields to existing logs
                            for (Map.Entry<String, String> incomingEntry: incomingLog.getFields().entrySet()) {
                                // A null value deletes the key: incoming {duration: "30", note:
                                // null} on existing {note: "x"} leaves {duration: "30"}. The
                                // obtained object itself is changed, since update below takes only
                                // a callback.
                                if (incomingEntry.getValue() == null) {
                                    existingLogWithFieldForUpdate.getFields().remove(incomingEntry.getKey());
                                } else {
                                    existingLogWithFieldForUpdate.getFields().put(incomingEntry.getKey(), incomingEntry.getValue());
                                }
                            }
                            // mark updated call log for update
                            finalCallsToUpdate.add(existingLogWithFieldForUpdate);
                        } else {
                            // new call leg
                            finalCallsToInsert.add(incomingLog);
                        }
                    }
                }
                // Updates run first and inserts start only from the update's success callback, so
                // a failed update skips all inserts and sends a single CALL_LOG_ERROR.
                if (!finalCallsToUpdate.isEmpty()) {
                    CallLogProvider.INSTANCE.update(new DataProviderCallback() {
                        @Override
                        public void onSuccess() {
                            for (CallLog finalCallToUpdate: finalCallsToUpdate) {
                                notifyInternalObservers(CALL_LOG_EVENT.CALL_LOG_UPDATED, finalCallToUpdate);
                                notifyObservers(CALL_LOG_EVENT.CALL_LOG_UPDATED, finalCallToUpdate);
                            }
                            if (!finalCallsToInsert.isEmpty()) {
                                // A new history holds only the unmatched logs, so already stored
                                // logs are not inserted again.
                                final CallHistory callHistoryForInsert = new CallHistoryDefault();
                                callHistoryForInsert.addCalls(finalCallsToInsert);
                                CallLogProvider.INSTANCE.insert(callHistoryForInsert, true, new DataProviderCallback() {
                                    @Override
                                    public void onSuccess() {
                                        for (CallLog finalCallToInsert : finalCallsToInsert) {
                                            notifyInternalObservers(CALL_LOG_EVENT.CALL_LOG_ADDED, finalCallToInsert);
                                            notifyObservers(CALL_LOG_EVENT.CALL_LOG_ADDED, finalCallToInsert);
                                        }
                                    }

                                    @Override
                                    public void onError(String errorMessage) {
                                        notifyInternalObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
                                        notifyObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            notifyInternalObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
                            notifyObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
                        }
                    });
                } else if (!finalCallsToInsert.isEmpty()) {
                    final CallHistory callHistoryForInsert = new CallHistoryDefault();
                    callHistoryForInsert.addCalls(finalCallsToInsert);
                    CallLogProvider.INSTANCE.insert(callHistoryForInsert, true, new DataProviderCallback() {
                        @Override
                        public void onSuccess() {
                            for (CallLog finalCallToInsert: finalCallsToInsert) {
                                notifyInternalObservers(CALL_LOG_EVENT.CALL_LOG_ADDED, finalCallToInsert);
                                notifyObservers(CALL_LOG_EVENT.CALL_LOG_ADDED, finalCallToInsert);
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            notifyInternalObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
                            notifyObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
                        }
                    });
                }
            }

            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "onError() called with: message = [" + errorMessage + "]");
                // Without the existing store nothing can be matched, so every log in the diff is
                // inserted as new, including ones that would otherwise have updated an existing
                // leg.
                CallLogProvider.INSTANCE.insert(incomingCallHistory, true, new DataProviderCallback() {
                    @Override
                    public void onSuccess() {
                        // CALL_LOG_ADDED is sent for every call in the inserted diff.
                        for (CallLog callLog : incomingCallHistory.getCalls()) {
                            notifyInternalObservers(CALL_LOG_EVENT.CALL_LOG_ADDED, callLog);
                            notifyObservers(CALL_LOG_EVENT.CALL_LOG_ADDED, callLog);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.e(TAG, "onError() called with: message = [" + errorMessage + "]");
                        notifyInternalObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
                        notifyObservers(CALL_LOG_EVENT.CALL_LOG_ERROR);
                    }
                });
            }
        });
    }

    /**
     * A call leg is just a directional call between two entities, matched by session id and direction.
     */
    static boolean isSameCallLeg(CallLog callLog, CallLog otherCallLog) {
        // Objects.equals lets two null session ids or directions compare equal, though the diff
        // merge only calls this with a non-empty incoming session id.
        return Objects.equals(callLog.getSessionId(), otherCallLog.getSessionId()) && Objects.equals(callLog.getDirection(), otherCallLog.getDirection());
    }

    @Override
    public void registerGridController(Grid gridController) throws GeneralSecurityException {
        // Only delegates to the base class, including its GeneralSecurityException.
        super.registerGridController(gridController);
    }

    @Override
    public void registerClient(CallLogDataClient client) {
        // Queued so obtain runs before the client is registered, after any message work already
        // waiting on the executor.
        executor.execute(() -> {
            CallLogProvider.INSTANCE.obtain();
            CallLogProvider.INSTANCE.register(client);
        });
    }

    @Override
    public void unregisterClient(CallLogDataClient client) {
        // Queued on the same thread, so it runs after any earlier registration of the same client.
        executor.execute(() -> CallLogProvider.INSTANCE.unregister(client));
    }

    @Override
    public void resetCounter() {
        // The payload is an empty JSON object; success or failure is only logged, with no observer
        // callback.
        grid.getCallLogChannelInternal().push("reset_missed_calls_counter",  new ObjectMapper().createObjectNode(), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "resetCounter::onSuccess");
            }

            @Override
            public void onError(GridError error) {
                Log.i(TAG, "resetCounter::onError:" + error);
            }
        });
    }

    /**
     * For CALL_LOG_ADDED and CALL_LOG_UPDATED, data[0] is cast to CallLog, so callers must pass
     * one there or this throws.
     */
    @Override
    protected void notifyObservers(CALL_LOG_EVENT event, Object... data) {
        for (CallLogListener listener : mSubscriberList) {
            switch (event) {
                case CALL_LOG_FULL:
                    listener.onCallLogList();
                    break;
                case CALL_LOG_ADDED:
                    listener.onCallLogAdded((CallLog) data[0]);
                    break;
                case CALL_LOG_UPDATED:
                    listener.onCallLogUpdated((CallLog) data[0]);
                    break;
                case CALL_LOG_ERROR:
                    listener.onError();
                    break;
            }
        }
    }

    @Override
    protected void notifyInternalObservers(CALL_LOG_EVENT event, Object... data) {
        // Same dispatch as notifyObservers but over the internal subscriber list, which every call
        // site notifies first.
        for (CallLogListener listener : mSubscriberInternalList) {
            switch (event) {
                case CALL_LOG_FULL:
                    listener.onCallLogList();
                    break;
                case CALL_LOG_ADDED:
                    listener.onCallLogAdded((CallLog) data[0]);
                    break;
                case CALL_LOG_UPDATED:
                    listener.onCallLogUpdated((CallLog) data[0]);
                    break;
                case CALL_LOG_ERROR:
                    listener.onError();
                    break;
            }
        }
    }

}
