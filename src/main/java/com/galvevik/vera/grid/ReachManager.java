/*
 * Keeps a local reach-status snapshot in step with a phoenix-style channel and sends change
 * requests back over it. Server events arrive through six IMessageCallback fields, which
 * getListenerMap registers by event name. Each callback hands its envelope to one single-thread
 * executor, which updates mReachStatus and then notifies subscribers. The set/unset methods only
 * push a named message; local state changes when the server later sends the matching event. onJoin
 * swaps in a whole new status and requests caller IDs, while refreshReachStatus schedules forced
 * rejoins on the main looper with doubling delays, up to five attempts.
 */
package com.galvevik.vera.grid;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.channel.ChannelStackListener;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.mapper.ReachMapper;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.galvevik.vera.grid.reach.IReachStatusManager;
import com.galvevik.vera.grid.reach.ReachCallerID;
import com.galvevik.vera.grid.reach.ReachForwardModel;
import com.galvevik.vera.grid.reach.ReachOverridesModel;
import com.galvevik.vera.grid.reach.ReachStatus;
import com.galvevik.vera.grid.reach.ReachStatusUpdateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The listener type and the StatusEvent enum given to the base class are what notifyObservers and
 * notifyInternalObservers dispatch on.
 */
public class ReachManager extends GridConnectedManager<ReachStatusUpdateListener, ReachManager.StatusEvent> implements IReachStatusManager, ChannelStackListener {

    /**
     * Picks which listener method is called. STATUS_ADDED, STATUS_START and STATUS_DELETED need a
     * String as the first notify value; the others need no value.
     */
    public enum StatusEvent {
        STATUS_STOP,
        STATUS_START,
        STATUS_ADDED,
        STATUS_DELETED,
        STATUS_DEVICE_AND_FORWARD_OVERRIDES,
        STATUS_UPDATE_OVERRIDES
    }

    /**
     * Bound to the main looper, so the delayed rejoin in refreshReachStatus runs on the main
     * thread whatever thread asked for it.
     */
    private final Handler handler = new
            Handler(Looper.getMainLooper());

    /**
     * True from the moment a rejoin is scheduled until its runnable has run or a join succeeds.
     * While it is set, further refresh requests are dropped.
     */
    private boolean isReconnecting = false;
    /**
     * A single worker applies events one at a time in arrival order. For example, a status_added
     * followed by a status_deleted for the same name leaves the list without it. Subscriber
     * callbacks run on this worker thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because onJoin replaces the reference on the executor thread while the getters read
     * it from caller threads.
     */
    private volatile ReachStatus mReachStatus = new ReachStatus();
    /**
     * Like the other five callbacks, it only logs and queues work, so no state is changed on the
     * thread that delivers the message.
     */
    private final IMessageCallback mStatusStopListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mStatusStopListener() called with: envelope = [" + envelope + "]");
            executor.execute(() -> statusStopEvent(envelope));
        }
    };
    private final IMessageCallback mStatusStartListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mStatusStartListener() called with: envelope = [" + envelope + "]");
            executor.execute(() -> statusStartEvent(envelope));
        }
    };

    private final IMessageCallback mStatusAddedListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mStatusAddedListener() called with: envelope = [" + envelope + "]");
            executor.execute(() -> statusAddedEvent(envelope));
        }
    };

    private final IMessageCallback mStatusDeletedListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mStatusDeletedListener() called with: envelope = [" + envelope + "]");

            executor.execute(() -> statusDeletedEvent(envelope));
        }
    };
    private final IMessageCallback mStatusDeviceAndForwardOverridesListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mStatusDeviceAndForwardOverridesListener() called with: envelope = [" + envelope + "]");
            executor.execute(() -> statusDeviceAndForwardOverridesEvent(envelope));

        }
    };

    private final IMessageCallback mStatusUpdateOverrides = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mStatusUpdateOverrides() called with: envelope = [" + envelope + "]");
            executor.execute(() -> statusUpdateOverridesEvent(envelope));
        }
    };
    /**
     * Stays null until the first successful get_callerids reply. It is kept outside mReachStatus,
     * so the replacement in onJoin does not clear it.
     */
    private List<ReachCallerID> callerIDArrayList;


    /**
     * Counts the rejoins scheduled since the last successful join. The delay is 1000 × 2^n ms,
     * giving 1000, 2000, 4000, 8000 and 16000 ms for attempts one to five. A sixth request is
     * refused until onJoin resets the count.
     */
    private int reconnectAttempts = 0;
    private static final long INITIAL_RECONNECT_DELAY_MS = 1000;
    private static final int MAX_RECONNECT_ATTEMPTS = 5;
    public static final String TAG = "ReachManager";

    @Override
    public String getActiveStatus() {
        // TextUtils.isEmpty is true for both null and "", so callers always get a non-null string.
        if (!TextUtils.isEmpty(mReachStatus.getActiveStatus())) {
            return mReachStatus.getActiveStatus();
        }
        return "";
    }

    @Override
    public ArrayList<String> getAvailableStatuses() {
        return mReachStatus.getAvailableStatuses();
    }

    @Override
    public List<ReachForwardModel> getForwards() {
        return mReachStatus.getForwards();
    }

    @Override
    public ReachStatus getReachStatusInformation() {
        return mReachStatus;
    }

    @Override
    public void startStatus(String newStatus) {
        // Only requests the change. The active status and manual-override flag are updated locally
        // when the server answers with a status_start event.
        grid.getReachChannelInternal().push("set_override", ReachMapper.mapStartStatusNode(newStatus), new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                super.onSuccess(envelope);
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);

            }
        });

    }

    @Override
    public void removeManualOverride() {
        // Sends no payload; the event name alone identifies the request.
        grid.getReachChannelInternal().push("unset_override", null, new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                super.onSuccess(envelope);
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);

            }
        });
    }

    @Override
    public ArrayList<String> getDevices() {
        return mReachStatus.getDeviceOverride();
    }

    @Override
    public void setOverrideDevices(ArrayList<String> listOfBsids) {
        // The local device list is not touched here. It is replaced when a
        // device_and_forward_overrides event arrives.
        grid.getReachChannelInternal().push("set_device_override", ReachMapper.mapSetOverrideDeviceNode(listOfBsids), new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                super.onSuccess(envelope);
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);

            }
        });
    }

    @Override
    public void unsetOverrideDevices() {
        // Also payload-free. Like the other unset methods, success and error both just delegate to
        // EnvelopeCallback.
        grid.getReachChannelInternal().push("unset_device_override", null, new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                super.onSuccess(envelope);
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);

            }
        });
    }


    private static final String PLAIN = "plain";
    /**
     * The caller-ID format onJoin requests after every join.
     */
    private static final String OBJECT = "object";

    /**
     * These strings must equal the event names the server sends, because they are the keys
     * getListenerMap uses to route messages.
     */
    private static final String ON_DEVICE_AND_FORWARD_OVERRIDES = "device_and_forward_overrides";
    private static final String ON_STATUS_ADDED = "status_added";

    private static final String ON_STATUS_DELETED = "status_deleted";

    private static final String ON_STATUS_START = "status_start";

    private static final String ON_STATUS_STOP = "status_stop";
    private static final String ON_STATUS_UPDATE_OVERRIDES = "update_overrides";


    /**
     * Creates a map of event name to listener, to be used in the phoenix channel
     *
     * @return Map of event name to IMessageCallback
     */
    Map<String, IMessageCallback> getListenerMap() {
        // Builds a fresh map on each call but always puts the same six callback instances into it.
        Map<String, IMessageCallback> phoenixListenerMap = new HashMap<>();
        phoenixListenerMap.put(ON_STATUS_STOP, mStatusStopListener);
        phoenixListenerMap.put(ON_STATUS_START, mStatusStartListener);
        phoenixListenerMap.put(ON_STATUS_ADDED, mStatusAddedListener);
        phoenixListenerMap.put(ON_STATUS_DELETED, mStatusDeletedListener);
        phoenixListenerMap.put(ON_DEVICE_AND_FORWARD_OVERRIDES, mStatusDeviceAndForwardOverridesListener);
        phoenixListenerMap.put(ON_STATUS_UPDATE_OVERRIDES, mStatusUpdateOverrides);
        return phoenixListenerMap;
    }

    private void statusStopEvent(Envelope envelope) {
        Log.d(TAG, "statusStopEvent: envelope" + envelope);
        // Clears the active status to "" rather than null, and the STOP branch of notifyObservers
        // reads no values.
        mReachStatus.setActiveStatus("");
        notifyObservers(StatusEvent.STATUS_STOP);
    }

    private void statusStartEvent(Envelope envelope) {
        Log.d(TAG, "statusStartEvent: envelope " + envelope);
        // Both values come from the same payload and are stored before notifying. A listener that
        // reads getReachStatusInformation then sees the new status and flag together.
        String activeStatus = ReachMapper.mapStartStatusEvent(envelope.getPayload());
        boolean isManualOverride = ReachMapper.mapManualOverride(envelope.getPayload());

        mReachStatus.setActiveStatus(activeStatus);
        mReachStatus.setManualOverride(isManualOverride);
        notifyObservers(StatusEvent.STATUS_START, activeStatus);
    }

    private void statusAddedEvent(Envelope envelope) {
        Log.d(TAG, "statusAddedEvent: " + envelope);
        String newStatus = ReachMapper.mapStatusEvent(envelope.getPayload());
        // Appends without checking for duplicates, so a repeated status_added event lists the name
        // twice.
        mReachStatus.getAvailableStatuses().add(newStatus);
        notifyObservers(StatusEvent.STATUS_ADDED, newStatus);
    }


    private void statusDeletedEvent(Envelope envelope) {
        Log.d(TAG, "statusDeletedEvent: " + envelope);
        String statusDeleted = ReachMapper.mapStatusEvent(envelope.getPayload());
        // ArrayList.remove(Object) drops only the first equal entry. A name that is not present
        // leaves the list unchanged, but observers are still told it was deleted.
        mReachStatus.getAvailableStatuses().remove(statusDeleted);
        notifyObservers(StatusEvent.STATUS_DELETED, statusDeleted);
    }

    /***
     * Event 4: device_and_forward_overrides
     */
    private void statusDeviceAndForwardOverridesEvent(Envelope envelope) {
        Log.d(TAG, "statusDeviceAndForwardOverridesEvent: " + envelope);
        // Forwards and device overrides are always replaced wholesale. Available statuses, active
        // status and manual override change only when the payload carries reach-status info;
        // otherwise the earlier values are kept.
        mReachStatus.getForwards().clear();
        mReachStatus.getForwards().addAll(ReachMapper.mapForwardsEvent(envelope.getPayload()));

        if (ReachMapper.containsReachStatusInfo(envelope.getPayload())) {
            mReachStatus.getAvailableStatuses().clear();
            mReachStatus.getAvailableStatuses().addAll(ReachMapper.mapAvailableStatusesFromJoinPayload(envelope.getPayload()));
            mReachStatus.setActiveStatus(ReachMapper.mapStatusFromJoinPayload(envelope.getPayload()));
            mReachStatus.setManualOverride(ReachMapper.mapManualOverrideFromJoinPayload(envelope.getPayload()));
        }

        mReachStatus.getDeviceOverride().clear();
        mReachStatus.getDeviceOverride().addAll(ReachMapper.mapDeviceOverride(envelope.getPayload()));
        notifyObservers(StatusEvent.STATUS_DEVICE_AND_FORWARD_OVERRIDES);
    }

    private void statusUpdateOverridesEvent(Envelope envelope) {
        Log.d(TAG, "statusUpdateOverridesEvent: " + envelope);
        // The overrides passed to notifyObservers are not read there, because the
        // STATUS_UPDATE_OVERRIDES branch calls onUpdateOverrides() without arguments.
        mReachStatus.setOverrides(ReachMapper.mapReachOverrides(envelope.getPayload()));
        notifyObservers(StatusEvent.STATUS_UPDATE_OVERRIDES, ReachMapper.mapReachOverrides(envelope.getPayload()));
    }

    @Override
    public void onError(GridError error) {
        // Only logs. Neither a rejoin nor a subscriber notification is triggered from here.
        Log.e(TAG, "onError: " + error.getErrorMessage());
    }

    @Override
    public void onJoin(Envelope envelope) {
        // A successful join resets the backoff, so the next failure starts again at 1000 ms, and
        // it clears any pending-rejoin flag.
        reconnectAttempts = 0;
        isReconnecting = false;
        Log.d(TAG, "onJoin: " + envelope.toString());
        // Replaces the whole status object, so a reference taken earlier from
        // getReachStatusInformation does not see later events. The replacement is applied on the
        // event executor, after events already queued and before events that arrive later.
        final ReachStatus joinedStatus = ReachMapper.mapReachStatusFromJoinPayload(envelope.getPayload());
        executor.execute(() -> {
            mReachStatus = joinedStatus;
            Log.d(TAG, "onJoin: data " + mReachStatus);
            // Order on the executor: public subscribers hear about overrides first, then internal
            // subscribers get the device/forward event, then public subscribers get it. Internal
            // subscribers get no overrides event here.
            notifyObservers(StatusEvent.STATUS_UPDATE_OVERRIDES);
            notifyInternalObservers(StatusEvent.STATUS_DEVICE_AND_FORWARD_OVERRIDES);
            notifyObservers(StatusEvent.STATUS_DEVICE_AND_FORWARD_OVERRIDES);
        });
        // Pushed straight from the join thread, not queued on the executor, so the caller-ID reply
        // is independent of when the status replacement runs.
        fetchCallerIDList(OBJECT);
    }

    /**
     * Every caller in this file runs on the executor thread. The values array must hold a String
     * at index 0 for ADDED, START and DELETED, or the cast or index throws and stops the loop
     * partway through the subscribers.
     */
    @Override
    protected void notifyObservers(StatusEvent event, Object... values) {
        for (ReachStatusUpdateListener watcher : mSubscriberList) {
            switch (event) {
                case STATUS_ADDED:
                    watcher.onStatusAdded((String) values[0]);
                    break;
                case STATUS_START:
                    watcher.onStatusStart((String) values[0]);
                    break;
                case STATUS_DELETED:
                    watcher.onStatusDeleted((String) values[0]);
                    break;
                case STATUS_STOP:
                    watcher.onStatusStop();
                    break;
                case STATUS_DEVICE_AND_FORWARD_OVERRIDES:
                    watcher.onDeviceAndForwardOverrides();
                    break;
                case STATUS_UPDATE_OVERRIDES:
                    watcher.onUpdateOverrides();
                    break;
            }
        }
    }

    /***
     * Function: Notify internal observers
     * Description: This notifies internal observers with the provided event and values
     */
    @Override
    protected void notifyInternalObservers(StatusEvent event, Object... values) {
        // Same dispatch as notifyObservers but over the internal subscriber list. In this file
        // only onJoin uses it, and only for the device/forward event.
        for (ReachStatusUpdateListener watcher : mSubscriberInternalList) {
            switch (event) {
                case STATUS_ADDED:
                    watcher.onStatusAdded((String) values[0]);
                    break;
                case STATUS_START:
                    watcher.onStatusStart((String) values[0]);
                    break;
                case STATUS_DELETED:
                    watcher.onStatusDeleted((String) values[0]);
                    break;
                case STATUS_STOP:
                    watcher.onStatusStop();
                    break;
                case STATUS_DEVICE_AND_FORWARD_OVERRIDES:
                    watcher.onDeviceAndForwardOverrides();
                    break;
                case STATUS_UPDATE_OVERRIDES:
                    watcher.onUpdateOverrides();
                    break;
            }
        }
    }

    @Override
    public void fetchCallerIDList(String format) {
        // On success the mapped list replaces the stored one before the base callback runs. On
        // error the previous list, or null, is kept.
        grid.getReachChannelInternal().push("get_callerids", ReachMapper.mapCallerIDFormat(format), new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                callerIDArrayList = ReachMapper.mapCallerIDListFromJSONPayload(envelope.getPayload());
                super.onSuccess(envelope);
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);
            }
        });
    }

    @Override
    public List<ReachCallerID> getCallerIDs() {
        // Turns the not-yet-fetched null into an empty list, so callers never get null.
        return Objects.requireNonNullElse(callerIDArrayList, Collections.emptyList());
    }

    @Override
    public void setCallerIdOverride(String extension_num, Boolean withHeldOrBlocked) {
        // The caller-ID override is not kept locally; any resulting state reaches this class only
        // through server events.
        grid.getReachChannelInternal().push("set_callerid_override", ReachMapper.mapSetCallerIdOverride(extension_num, withHeldOrBlocked), new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                super.onSuccess(envelope);
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);

            }
        });
    }

    @Override
    public void unsetCallerIdOverride() {
        grid.getReachChannelInternal().push("unset_callerid_override", null, new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                super.onSuccess(envelope);
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);
            }
        });
    }

    @Override
    public ReachOverridesModel getOverrides() {
        return mReachStatus.getOverrides();
    }

    @Override
    public void setConditionalForwardOverride(String destination, String after) {
        // Shares the set_forward_override event with setUnconditionalForwardOverride and differs
        // only in the mapped payload, which here also carries the after value.
        grid.getReachChannelInternal().push("set_forward_override", ReachMapper.mapSetConditionalForwardOverride(destination, after), new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                super.onSuccess(envelope);
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);
            }
        });
    }

    @Override
    public void unsetForwardOverride() {
        grid.getReachChannelInternal().push("unset_forward_override", null, new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                super.onSuccess(envelope);
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);

            }
        });
    }


    @Override
    public void setUnconditionalForwardOverride(String destination) {
        // Same event name as the conditional form, with only a destination mapped into the
        // payload.
        grid.getReachChannelInternal().push("set_forward_override", ReachMapper.mapSetUnconditionalForwardOverride(destination), new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                super.onSuccess(envelope);
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);

            }
        });
    }

    @Override
    public void setReachStatusOverride(String statusID, String expires) {
        // The expires value is passed through to the mapper unchanged; this code does not check
        // its format.
        grid.getReachChannelInternal().push("set_status_override", ReachMapper.mapReachSetStatusOverride(statusID, expires), new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                super.onSuccess(envelope);
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);

            }
        });
    }

    @Override
    public void unsetReachStatusOverride() {
        grid.getReachChannelInternal().push("unset_status_override", null, new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                super.onSuccess(envelope);
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);
            }
        });
    }

    @Override
    public void getAllStates() {
        // Does not fetch anything itself. It schedules a rejoin whose onJoin delivers the full
        // state.
        refreshReachStatus();
    }

    public void refreshReachStatus() {
        // The in-progress check comes first, so a request made while a rejoin is pending neither
        // uses up an attempt nor changes the delay.
        if (isReconnecting) {
            Log.d(TAG, "Reconnection already in progress. Ignoring request.");
            return;
        }

        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            Log.e(TAG, "Max reconnect attempts reached for ReachChannel. Stopping.");
            return;
        }

        isReconnecting = true;
        // The delay is computed before the counter is incremented, so the first attempt (count 0)
        // waits 1000 ms.
        long delayMs = (long) (INITIAL_RECONNECT_DELAY_MS * Math.pow(2, reconnectAttempts));
        reconnectAttempts++;
        Log.d(TAG, "Scheduling ReachChannel join attempt " + reconnectAttempts + " in " + delayMs + "ms");
        handler.postDelayed(() -> {
            // Runs on the main thread after the delay. The flag is cleared once forceJoin returns,
            // even though the join itself may still be pending, and onJoin clears it as well.
            grid.getReachChannelInternal().forceJoin();
            isReconnecting = false;
        }, delayMs);
    }

    @Override
    public boolean isChannelConnected() {
        // Reports connected only when the reach channel says it can push.
        return grid.getReachChannelInternal().canPush();
    }
}
