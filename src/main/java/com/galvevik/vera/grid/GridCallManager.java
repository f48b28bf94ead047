/*
 * Tracks calls as a synchronized, insertion-ordered map of call controls keyed by call id, and
 * fans call events out to public and internal CallListener subscribers. An internal listener is
 * subscribed once the grid is registered, and it reacts to call endings. It drops the ended call's
 * control and promotes the oldest remaining control to active when none is active. It then turns
 * the end reason into a BYE, CANCELED or REJECT notification. Connection callbacks join or leave
 * the alerter channel and its "call" notification subscription, and device-switch requests go to
 * the grid's alerter manager with the outcome reported through a plain Callback.
 */
package com.galvevik.vera.grid;

import android.content.Context;
import android.util.Log;

import com.galvevik.vera.grid.auth.AuthListener;
import com.galvevik.vera.grid.base.Callback;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.call.CallListener;
import com.galvevik.vera.grid.call.CallListenerAdapter;
import com.galvevik.vera.grid.call.ICallManager;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.model.BusCallEvent;
import com.galvevik.vera.grid.model.GridCall;
import com.galvevik.vera.grid.model.Reason;
import com.galvevik.vera.grid.model.alerter.AlerterCall;
import com.galvevik.vera.grid.model.alerter.AlerterDevice;
import com.galvevik.vera.grid.settings.SettingsState;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Manager class for the Call service.
 */
public class GridCallManager extends GridConnectedManager<CallListener, GridCallManager.CallEvent>
        implements ICallManager, AuthListener {

    public static final String TAG = "GridCallManager";


    /**
     * Joins the alerter channel and subscribes to call notifications each time the connection
     * comes up; onDisconnected undoes both, so the two stay paired.
     */
    @Override
    public void onConnected() {
        Log.d(TAG, "onConnected: ");
        joinAlerterChannel();
    }

    /**
     * Nothing to do while connecting; alerter channel membership only changes on connected and
     * disconnected.
     */
    @Override
    public void onConnecting() {

    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onDisconnected: ");
        leaveAlerterChannel();
    }

    /**
     * Connection errors are only logged here; call errors reach subscribers through the internal
     * listener's onError instead.
     */
    @Override
    public void onError(GridError gridError) {
        Log.d(TAG, "onError() called with: error = [" + gridError + "]");
    }

    /**
     * Event kinds handled by notifyObservers and notifyInternalObservers. The data each one
     * expects is fixed by those switches: a GridCall first for most kinds, plus a Reason second
     * for REJECT, CANCELED and BYE. ERROR takes a GridError, and CALL_TOGGLE takes nothing.
     */
    enum CallEvent {
        CALL_INITIATED,
        CALL_INCOMING,
        PROGRESS,
        RINGING,
        ANSWER,
        REJECT,
        CANCELED,
        BYE,
        TICK,
        HOLD,
        UNHOLD,
        HOLD_REMOTE,
        UNHOLD_REMOTE,
        CALL_TOGGLE,
        ERROR
    }

    /**
     * Call controls keyed by call id; the LinkedHashMap keeps insertion order, which decides which
     * control is found first as active and which one is promoted after a call ends.
     */
    private final Map<String, GridCallControl> mCallControlList = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Internal listener that turns lower-level call events into bookkeeping on mCallControlList
     * and public notifications; it is subscribed in registerGridController.
     */
    private final CallListenerAdapter mCallListenerInternal = new CallListenerAdapter() {

        @Override
        public void onCallIncoming(GridCall call) {
            super.onCallIncoming(call);
            Log.d(TAG, "Internal call listener OnCallIncoming()");
        }

        @Override
        public void onCallInitiated(GridCall call) {
            super.onCallInitiated(call);

            Log.d(TAG, "Internal call listener onCallInitiated()");

            // Also posts the initiated call on the default EventBus, with the flag set to false.
            EventBus.getDefault().post(new BusCallEvent(call, false));
        }

        @Override
        public void onRinging(GridCall call) {
            super.onRinging(call);
            Log.d(TAG, "Internal call listener onRinging()");
        }

        @Override
        public void onAnswered(GridCall call) {
            super.onAnswered(call);
            Log.d(TAG, "Internal call listener onAnswered()");
        }

        // A null call is logged as an error and skips both removal and the end notification, but
        // the promotion step below still runs.
        @Override
        public void onEndCall(GridCall call, Reason reason) {
            String message = String.format("onEndCall() called with: call = [ %s ], reason = [ %s ]", call, reason);
            if (call != null) {
                Log.d(TAG, message);
            } else {
                Log.e(TAG, message);
            }

            if (call != null) {
                removeCallControl(call.getCallId());
            }

            // If calls remain but none is active, the first remaining control in insertion order
            // becomes active. Example: with controls A, B and C where B is active, B ends and
            // leaves A and C, neither active. A is then set active and subscribers get
            // onActiveCallToggle.
            if (!mCallControlList.isEmpty() && getActiveCallControl() == null) {
                mCallControlList.entrySet().iterator().next().getValue().setActive(true);
                // Notify observer call visibility has changed
                GridCallManager.this.notifyObservers(CallEvent.CALL_TOGGLE);
            }

            // Only BYE, CANCELED and BUSY reasons notify subscribers, with BUSY reported as
            // REJECT; all three arrive at onEndCall with the call and reason. Any other reason
            // ends the call silently after removal.
            if (call != null) {
                switch (reason.getEvent()) {
                    case BYE:
                        GridCallManager.this.notifyObservers(CallEvent.BYE, call, reason);
                        break;
                    case CANCELED:
                        GridCallManager.this.notifyObservers(CallEvent.CANCELED, call, reason);
                        break;
                    case BUSY:
                        GridCallManager.this.notifyObservers(CallEvent.REJECT, call, reason);
                        break;
                }
            }

        }

        // Forwards call errors to public subscribers as ERROR.
        @Override
        public void onError(GridError error) {
            GridCallManager.this.notifyObservers(CallEvent.ERROR, error);
        }
    };

    protected GridCallManager(Context context) {

    }

    /**
     * The parent stores the grid before the internal listener is subscribed.
     */
    @Override
    public void registerGridController(Grid gridController) throws GeneralSecurityException {
        super.registerGridController(gridController);
        subscribeInternal(mCallListenerInternal);
    }

    /**
     * Returns the first active control in map order, or null when the map is empty or none is
     * active.
     */
    private GridCallControl getActiveCallControl() {
        if (!mCallControlList.isEmpty()) {
            for (GridCallControl gridCallControl : mCallControlList.values()) {
                if (gridCallControl.isActive()) {
                    return gridCallControl;
                }
            }
        }
        return null;
    }

    private GridCallControl getCallControlById(String callId) {
        return mCallControlList.get(callId);
    }

    /**
     * Resolves a call through its control; an unknown id is logged and yields null, which getCall
     * passes straight to callers.
     */
    private GridCall getCallById(String callId) {
        GridCallControl callControl = getCallControlById(callId);
        if (callControl == null) {
            Log.e(TAG, "Call control is null.");
            return null;
        }
        return callControl.getCall();
    }

    /**
     * Calls the matching CallListener method on each public subscriber, casting data as listed in
     * CallEvent. TICK is skipped for a null call, while other kinds cast data without checks, so
     * callers must pass the expected arguments in order.
     */
    @Override
    protected void notifyObservers(CallEvent event, Object... data) {
        for (CallListener subscriber : mSubscriberList) {
            switch (event) {
                case CALL_TOGGLE:
                    subscriber.onActiveCallToggle();
                    break;
                case CALL_INCOMING:
                    subscriber.onCallIncoming((GridCall) data[0]);
                    break;
                case CALL_INITIATED:
                    subscriber.onCallInitiated((GridCall) data[0]);
                    break;
                case TICK:
                    GridCall call = (GridCall) data[0];
                    if (call != null) {
                        subscriber.onTick(call);
                    }
                    break;
                case ANSWER:
                    subscriber.onAnswered((GridCall) data[0]);
                    break;
                case REJECT:
                case CANCELED:
                case BYE:
                    subscriber.onEndCall((GridCall) data[0], (Reason) data[1]);
                    break;
                case HOLD:
                    subscriber.onHold((GridCall) data[0]);
                    break;
                case UNHOLD:
                    subscriber.onUnhold((GridCall) data[0]);
                    break;

                case HOLD_REMOTE:
                    subscriber.onHoldRemote((GridCall) data[0]);
                    break;
                case UNHOLD_REMOTE:
                    subscriber.onUnholdRemote((GridCall) data[0]);
                    break;

                case PROGRESS:
                    subscriber.onProgress((GridCall) data[0]);
                    break;
                case RINGING:
                    subscriber.onRinging((GridCall) data[0]);
                    break;
                case ERROR:
                    subscriber.onError((GridError) data[0]);
                    break;
            }
        }
    }

    @Override
    public GridCall getCall(String callId) {
        return getCallById(callId);
    }

    /**
     * Collects the calls whose control is active, in insertion order; getInactiveCalls is the
     * complement, so together they cover every tracked call once.
     */
    @Override
    public List<GridCall> getActiveCalls() {
        List<GridCall> gridCalls = new ArrayList<>();
        for (GridCallControl gridCallControl : mCallControlList.values()) {
            if (gridCallControl.isActive()) {
                gridCalls.add(gridCallControl.getCall());
            }
        }
        return gridCalls;
    }

    @Override
    public List<GridCall> getInactiveCalls() {
        List<GridCall> gridCalls = new ArrayList<>();
        for (GridCallControl gridCallControl : mCallControlList.values()) {
            if (!gridCallControl.isActive()) {
                gridCalls.add(gridCallControl.getCall());
            }
        }
        return gridCalls;
    }


    /**
     * Same dispatch as notifyObservers but to the internal subscriber set, and here TICK passes a
     * null call through instead of skipping it.
     */
    @Override
    protected void notifyInternalObservers(CallEvent event, Object... data) {
        for (CallListener subscriber : mSubscriberInternalList) {
            switch (event) {
                case CALL_TOGGLE:
                    subscriber.onActiveCallToggle();
                    break;
                case CALL_INCOMING:
                    subscriber.onCallIncoming((GridCall) data[0]);
                    break;
                case CALL_INITIATED:
                    subscriber.onCallInitiated((GridCall) data[0]);
                    break;
                case TICK:
                    subscriber.onTick((GridCall) data[0]);
                    break;
                case ANSWER:
                    subscriber.onAnswered((GridCall) data[0]);
                    break;
                case REJECT:
                case CANCELED:
                case BYE:
                    subscriber.onEndCall((GridCall) data[0], (Reason) data[1]);
                    break;
                case HOLD:
                    subscriber.onHold((GridCall) data[0]);
                    break;
                case UNHOLD:
                    subscriber.onUnhold((GridCall) data[0]);
                    break;
                case HOLD_REMOTE:
                    subscriber.onHoldRemote((GridCall) data[0]);
                    break;
                case UNHOLD_REMOTE:
                    subscriber.onUnholdRemote((GridCall) data[0]);
                    break;
                case PROGRESS:
                    subscriber.onProgress((GridCall) data[0]);
                    break;
                case RINGING:
                    subscriber.onRinging((GridCall) data[0]);
                    break;
                case ERROR:
                    subscriber.onError((GridError) data[0]);
                    break;
            }
        }
    }

    @Override
    public boolean isBluetoothHeadsetAvailable() {
        return false;
    }

    /**
     * Devices come from the alerter manager when there is one; otherwise a new empty map is
     * returned.
     */
    @Override
    public Map<String, AlerterDevice> getDevicesList() {
        if (grid.getAlerterManager() != null)
            return grid.getAlerterManager().getDeviceList();

        return new HashMap<>();
    }

    /**
     * Moves the current call to the given device. A null callback returns without sending
     * anything, while a missing alerter manager or no call channel reports onError.
     */
    @Override
    public void switchCallToDevice(AlerterDevice device, Callback callback) {

        if (callback == null)
            return;

        if (grid.getAlerterManager() == null){
            callback.onError();
            return;
        }

        // The channel uuid is read from the first meta of each alerter call, and the last entry
        // iterated wins; with no calls it stays empty and the request fails below.
        String channelUuid = "";
        // get Call Channels
        Map<String, AlerterCall> calls = grid.getAlerterManager().getCallList();
        for (Map.Entry<String, AlerterCall> call: calls.entrySet()){
            channelUuid = call.getValue().getMetas().get(0).getChannelUuid();
        }

        if (channelUuid.isEmpty()){
            callback.onError();
            return;
        }

        // The push result is forwarded, but the GridError detail is dropped since Callback.onError
        // takes no argument.
        grid.getAlerterManager().devSwitchCommand(channelUuid, device.getId(), device.getType(), new PushCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(GridError error) {
                callback.onError();
            }
        });
    }

    /**
     * Variant taking an explicit channel uuid and a toGSM flag for the alerter manager's strategy
     * command; the same null-callback, missing-manager and empty-channel rules apply.
     */
    @Override
    public void switchCallToDevice(boolean toGSM, String channelUUId, Callback callback) {
        if (callback == null)
            return;

        if (grid.getAlerterManager() == null){
            callback.onError();
            return;
        }

        if (channelUUId.isEmpty()){
            callback.onError();
            return;
        }

        grid.getAlerterManager().devSwitchStrategyCommand(toGSM, channelUUId, new PushCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(GridError error) {
                callback.onError();
            }
        });
    }


    /**
     * Removes only when a control exists for the id, so removeCall runs for known ids alone.
     */
    private void removeCallControl(String callId) {
        GridCallControl gridCallControl = getCallControlById(callId);
        if (gridCallControl != null) {
            removeCall(callId);
        }
    }

    /**
     * Synchronized on the manager itself, on top of the synchronized map.
     */
    protected synchronized void removeCall(String callId) {
        mCallControlList.remove(callId);
    }

    /**
     * True when the destination equals the user part of the EXTENSION setting, which is the text
     * before the first '@'. Example: extension "204@x" gives "204", so destination "204" matches
     * and "205" does not. A missing settings state or extension returns false.
     */
    public boolean isCallingSelf(String destination) {
        SettingsState state = grid.getSettingsChannelInternal().getSettingsState();
        if (state!=null) {
            String extension = state.getValue(SettingsState.EXTENSION);
            if (extension != null) {
                String[] parts = extension.split("@");
                if (parts.length > 0) {
                    String recipient = parts[0];
                    if (recipient != null) {
                        String message = String.format("Extension [ %s ]", recipient);
                        Log.d(TAG, "[ isCallingSelf: " + message + " ]");
                        return recipient.equals(destination);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the live public subscriber set itself, not a copy.
     */
    @Override
    public Set<CallListener> getSubscribers() {
        return mSubscriberList;
    }

    /**
     * The service name "call" must match the one unsubscribed in leaveAlerterChannel.
     */
    private void joinAlerterChannel(){
        grid.getAlerterChannel().join();
        Log.v(TAG, "subscribeToService: CALL, joinAlerterChannel");
        grid.getNotificationManager().subscribeToService("call");
    }

    private void leaveAlerterChannel() {
        grid.getAlerterChannel().leave();
        Log.d(TAG, "unsubscribeToService: CALL, leaveAlerterChannels");
        grid.getNotificationManager().unsubscribeFromService("call");
    }
}
