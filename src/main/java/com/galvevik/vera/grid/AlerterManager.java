/*
 * Keeps a local mirror of the alerter channel's calls and devices, and sends call-control commands
 * over that channel. On join, the full payload replaces the device and call maps and rebuilds the
 * per-channel meta index. After that, the call_diff and device_diff handlers paired in
 * getListenerMap patch those maps step by step. After each change the manager pushes the maps to
 * its BLF call-state and device-list listeners, usually as the live maps rather than copies. Each
 * command method pushes one named event with a JSON body from AlerterMapper and relays the outcome
 * to an optional PushCallback.
 */
package com.galvevik.vera.grid;

import android.content.Context;
import android.util.Log;

import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.call.AlerterCallListener;
import com.galvevik.vera.grid.channel.ChannelStackListener;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.helper.UriHelper;
import com.galvevik.vera.grid.mapper.AlerterCallDiffPayloadMapper;
import com.galvevik.vera.grid.mapper.AlerterCallListPayloadMapper;
import com.galvevik.vera.grid.mapper.AlerterDeviceDiffPayloadMapper;
import com.galvevik.vera.grid.mapper.AlerterMapper;
import com.galvevik.vera.grid.model.alerter.AlerterCall;
import com.galvevik.vera.grid.model.alerter.AlerterCallDiffPayload;
import com.galvevik.vera.grid.model.alerter.AlerterCallListPayload;
import com.galvevik.vera.grid.model.alerter.AlerterCallMeta;
import com.galvevik.vera.grid.model.alerter.AlerterDevice;
import com.galvevik.vera.grid.model.alerter.AlerterDeviceDiffPayload;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.galvevik.vera.grid.utils.PhonebookUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlerterManager extends GridConnectedManager<AlerterCallListener, AlerterManager.AlerterEvent> implements ChannelStackListener {

    public static final String SERVER_ADDRESS = "voip.example:5071";
    /**
     * isPickUpCall compares this, ignoring case, with the number parsed from a call's active URI.
     */
    public static final String PICK_UP_NUMBER = "8808";
    private final String TAG = "AlerterManager";
    private static final String NOTIF_CALL_DIFF = "call_diff";
    private static final String NOTIF_DEVICE_DIFF = "device_diff";
    /**
     * Not final because callFullEvent swaps in the payload's own map; deviceDiffEvent then mutates
     * whichever map is in place.
     */
    private Map<String, AlerterDevice> deviceList = new HashMap<>();
    /**
     * Not final for the same reason as deviceList; keyed by the payload's call keys, not by
     * channel UUID.
     */
    private HashMap<String, AlerterCall> callList = new HashMap<>();
    /**
     * Index of every meta of every call in callList, keyed by channel UUID. It is cleared and
     * refilled on a full event and patched on each call diff, so a lookup by channel needs no walk
     * over callList.
     */
    private final HashMap<String, AlerterCallMeta> callListInfo = new HashMap<>();
    /**
     * Paired with the call_diff name in getListenerMap.
     */
    private final IMessageCallback mCallDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            Log.d(TAG, "mCallDiffListener onMessage() called with: envelope = [" + envelope + "]");
            // The diff is applied to the local maps before callDiffEvent notifies the listeners.
            AlerterCallDiffPayload alerterCallDiffEvent = AlerterCallDiffPayloadMapper.MAP.fromJson(envelope.getPayload());
            callDiffEvent(alerterCallDiffEvent);
        }
    };
    /**
     * Paired with the device_diff name; the parsed add and remove sets go to deviceDiffEvent.
     */
    private final IMessageCallback mDeviceDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            Log.d(TAG, "mDeviceDiffListener onMessage() called with: envelope = [" + envelope + "]");
            AlerterDeviceDiffPayload deviceDiffEvent = AlerterDeviceDiffPayloadMapper.MAP.fromJson(envelope.getPayload());
            deviceDiffEvent(deviceDiffEvent);
        }
    };
    /**
     * addblfCallStateListener keeps null and duplicate entries out of this list.
     */
    private final List<BLFCallStateListener> blfCallStateListeners = new ArrayList<>();
    /**
     * Add has no null or duplicate check, so a listener added twice is called twice per update.
     */
    private final List<DeviceListListener> deviceListListeners = new ArrayList<>();

    public AlerterManager() {
    }

    /**
     * Errors reported to this callback are dropped; no listener is told.
     */
    @Override
    public void onError(GridError error) {
    }

    /**
     * A join delivers the complete state, so the local maps are replaced rather than patched.
     */
    @Override
    public void onJoin(Envelope envelope) {
        Log.d(TAG, "onJoin() called with: envelope = [" + envelope + "]");
        callFullEvent(envelope);
    }

    /**
     * Two entries, each pairing a notification name with its handler; a new map is built on every
     * call.
     */
    Map<String, IMessageCallback> getListenerMap() {
        final Map<String, IMessageCallback> listenerMap = new HashMap<>();
        listenerMap.put(NOTIF_CALL_DIFF, mCallDiffListener);
        listenerMap.put(NOTIF_DEVICE_DIFF, mDeviceDiffListener);
        return listenerMap;
    }

    /**
     * Shallow copy: callers can add or remove entries without touching the mirror, but the
     * AlerterDevice objects are shared.
     */
    protected Map<String, AlerterDevice> getDeviceList() {
        return new HashMap<>(deviceList);
    }

    /**
     * Besides returning the live map, this getter pushes it to every BLF listener, so each call
     * triggers callStateChanged.
     */
    public Map<String, AlerterCall> getCallList() {
        for (BLFCallStateListener listener : blfCallStateListeners) {
            listener.callStateChanged(callList);
        }
        return callList;
    }

    /**
     * Linear scan in HashMap order, so if several metas share a URI, any one of them may be
     * returned. A null uri never matches, since equalsIgnoreCase(null) is false.
     */
    public AlerterCallMeta getCallInfoByActiveUri(String uri) {
        for (String key : callListInfo.keySet()) {
            AlerterCallMeta alerterCallMeta = callListInfo.get(key);
            if (alerterCallMeta != null) {
                String activeUri = alerterCallMeta.getActiveUri();
                if (activeUri != null) {
                    if (activeUri.equalsIgnoreCase(uri)) return alerterCallMeta;
                }
            }
        }
        return null;
    }

    /**
     * Matches by suffix after both numbers pass through PhonebookUtils.getE164Number. If a meta's
     * normalized number were "+4712345678" and the query's were "12345678", endsWith holds and
     * that meta is returned. A null number fails the check for every meta, so the result is null.
     */
    public AlerterCallMeta getCallInfoByNumber(String number, Context context) {
        for (String key : callListInfo.keySet()) {
            AlerterCallMeta alerterCallMeta = callListInfo.get(key);
            if (alerterCallMeta != null) {
                String numberFromUri = UriHelper.parseNumberFromUri(alerterCallMeta.getActiveUri());
                if (numberFromUri != null && number != null) {
                    if (PhonebookUtils.getE164Number(numberFromUri, context, false).endsWith(PhonebookUtils.getE164Number(number, context, false))) {
                        return alerterCallMeta;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Direct lookup; null when no meta has that channel UUID.
     */
    public AlerterCallMeta getCallInfoByChannelId(String channelId) {
        return callListInfo.get(channelId);
    }

    /**
     * Listeners get copies of the listener list and of the map, so one may unregister itself
     * during its callback without a ConcurrentModificationException and cannot alter the index
     * through its argument. The caller, however, gets the live map.
     */
    public Map<String, AlerterCallMeta> getCallsInfoList() {
        List<BLFCallStateListener> tempList = new ArrayList<>(blfCallStateListeners);
        HashMap<String, AlerterCallMeta> tempAlerterCallList = new HashMap<>(callListInfo);
        for (BLFCallStateListener blfCallStateListener : tempList) {
            blfCallStateListener.callInfosChanged(tempAlerterCallList);
        }
        return callListInfo;
    }

    /**
     * True when the active URI's number is 8808, or when the meta has no caller; false for a null
     * meta or a null active URI. Traced: number "200" with a caller set gives false, while "200"
     * with a null caller gives true.
     */
    public boolean isPickUpCall(AlerterCallMeta alerterCall) {
        if (alerterCall != null && alerterCall.getActiveUri() != null) {
            String numberFromUri = UriHelper.parseNumberFromUri(alerterCall.getActiveUri());

            if (!PICK_UP_NUMBER.equalsIgnoreCase(numberFromUri)) {
                if (alerterCall.getCaller() != null) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Devices are stored and announced first. Then callListInfo is rebuilt from the new callList
     * before the call-state listeners run, so they never see an index built from the old call
     * list.
     */
    private void callFullEvent(Envelope envelope) {
        AlerterCallListPayload alerterCallList = AlerterCallListPayloadMapper.MAP.fromJson(envelope.getPayload());
        deviceList = alerterCallList.getDeviceList();
        updateDeviceListListeners(deviceList);
        callList = alerterCallList.getCallList();
        callListInfo.clear();
        // If two metas share a channel UUID, the later one in iteration order overwrites the
        // earlier.
        for (AlerterCall alerterCall : callList.values()) {
            for (AlerterCallMeta meta : alerterCall.getMetas()) {
                callListInfo.put(meta.getChannelUuid(), meta);
            }
        }
        updateCallStateListeners();
    }

    /**
     * Leaves are applied before joins, so a call key present in both ends up stored with its
     * joined value.
     */
    private void callDiffEvent(AlerterCallDiffPayload alerterCallDiff) {
        Log.d(TAG, "callDiffEvent: call leaves: " + alerterCallDiff.getLeaves().size() + ", call joins: " + alerterCallDiff.getJoins().size());
        // A leave entry whose call has no metas is skipped, so callList keeps that key. The nested
        // loops repeat the same removals once per meta; remove on an absent key changes nothing.
        for (HashMap.Entry<String, AlerterCall> entry : alerterCallDiff.getLeaves().entrySet()) {
            AlerterCall alerterCall = entry.getValue();
            if (!alerterCall.getMetas().isEmpty()) {
                for (AlerterCallMeta meta : alerterCall.getMetas()) {
                    callList.remove(entry.getKey());
                    for (AlerterCallMeta alerterCallMeta : alerterCall.getMetas())
                        callListInfo.remove(alerterCallMeta.getChannelUuid());
                }
            }
        }
        // A joined call with no metas is not stored. One with metas replaces any call already
        // under that key, and each of its metas is indexed by channel UUID.
        for (HashMap.Entry<String, AlerterCall> entry : alerterCallDiff.getJoins().entrySet()) {
            AlerterCall alerterCall = entry.getValue();
            if (!alerterCall.getMetas().isEmpty()) {
                callList.put(entry.getKey(), alerterCall);
                for (AlerterCallMeta meta : alerterCall.getMetas()) {
                    callListInfo.put(meta.getChannelUuid(), meta);
                }
            }
        }
        // Listeners receive the live maps. callEnded fires only for a pure leave diff: 1 leave and
        // 0 joins calls it, 1 leave and 1 join does not. The check counts leave entries even when
        // they had no metas and removed nothing.
        for (BLFCallStateListener listener : blfCallStateListeners) {
            listener.callStateChanged(callList);
            listener.callInfosChanged(callListInfo);
            if (alerterCallDiff.getJoins().isEmpty() && !alerterCallDiff.getLeaves().isEmpty()) {
                listener.callEnded();
            }
        }
        Log.d(TAG, "callDiffEvent: call list: " + callList.size());
    }

    /**
     * Removals run before additions, so a key in both sets keeps the added device.
     */
    private void deviceDiffEvent(AlerterDeviceDiffPayload alerterDeviceDiff) {
        for (HashMap.Entry<String, AlerterDevice> entry : alerterDeviceDiff.getRemove().entrySet()) {
            deviceList.remove(entry.getKey());
        }
        deviceList.putAll(alerterDeviceDiff.getAdd());
        updateDeviceListListeners(deviceList);
    }

    /**
     * Each command method has the same shape: push one event on the alerter channel, log the
     * outcome, and forward it to callback, which may be null. The local maps are not changed here.
     */
    public void hangupCommand(final String channel_uuid, final PushCallback callback) {
        grid.getAlerterChannel().push("hangup", AlerterMapper.mapHangupToJsonNode(channel_uuid), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command HANGUP [ OK ]: " + channel_uuid);
                if(callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "Command HANGUP [ FAILURE ]: " + channel_uuid);
                Log.e(TAG, "onError: " + error);
                if(callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    public void pickupCommand(final String channel_uuid, final String destination, final PushCallback callback) {
        grid.getAlerterChannel().push("pickup", AlerterMapper.mapAnswerToJsonNode(channel_uuid, destination), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command PICKUP [ OK ]: " + channel_uuid);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "Command PICKUP [ FAILURE ]: " + channel_uuid);
                Log.e(TAG, "onError: " + error);
                if(callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * hold and unhold build the same payload; only the pushed event name differs.
     */
    public void holdCommand(final String channel_uuid, final PushCallback callback) {
        grid.getAlerterChannel().push("hold", AlerterMapper.mapHoldUnholdToJsonNode(channel_uuid), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command HOLD [ OK ]: " + channel_uuid);
                if(callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "Command HOLD [ FAILURE ]: " + channel_uuid);
                Log.e(TAG, "onError: " + error);
                if(callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    public void unholdCommand(final String channel_uuid, final PushCallback callback) {
        grid.getAlerterChannel().push("unhold", AlerterMapper.mapHoldUnholdToJsonNode(channel_uuid), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command UNHOLD [ OK ]: " + channel_uuid);
                if(callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "Command UNHOLD [ FAILURE ]: " + channel_uuid);
                Log.e(TAG, "onError: " + error);
                if(callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    public void transferCommand(final String channel_uuid, final String destination, final PushCallback callback) {
        grid.getAlerterChannel().push("transfer", AlerterMapper.mapTransferToJsonNode(channel_uuid, destination), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command TRANSFER [ OK ]: " + channel_uuid + ", TO: " + destination);
                if(callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "Command TRANSFER [ FAILURE ]: " + channel_uuid + ", TO: " + destination);
                Log.e(TAG, "onError: " + error);
                if(callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    public void callCommand(final String channel_uuid, final String destination, final PushCallback callback) {
        grid.getAlerterChannel().push("call", AlerterMapper.mapCallToJsonNode(channel_uuid, destination), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command CALL [ OK ]: " + channel_uuid + ", TO: " + destination);
                if(callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "Command CALL [ FAILURE ]: " + channel_uuid + ", TO: " + destination);
                Log.e(TAG, "onError: " + error);
                if(callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    public void toggleCommand(final String channel_uuid, final PushCallback callback) {
        grid.getAlerterChannel().push("toggle", AlerterMapper.mapToggleToJsonNode(channel_uuid), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command TOGGLE [ OK ]: " + channel_uuid);
                if(callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "Command TOGGLE [ FAILURE ]: " + channel_uuid);
                Log.e(TAG, "onError: " + error);
                if(callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    public void conferenceCommand(final String channel_uuid, final PushCallback callback) {
        grid.getAlerterChannel().push("conference", AlerterMapper.mapConferenceToJsonNode(channel_uuid), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command CONFERENCE [ OK ]: " + channel_uuid);
                if(callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "Command CONFERENCE [ FAILURE ]: " + channel_uuid);
                Log.e(TAG, "onError: " + error);
                if(callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Uses the same devswitch event as devSwitchStrategyCommand, but sends a destination and a
     * caller-chosen device type instead of a strategy.
     */
    protected void devSwitchCommand(final String channel_uuid, final String destination, final String devicetype, final PushCallback callback) {
        grid.getAlerterChannel().push("devswitch", AlerterMapper.mapDevswitchToJsonNode(channel_uuid, destination, devicetype), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command DEVICE SWITCH [ OK ]: " + channel_uuid + ", TO: " + destination + ", DEVICE: " + devicetype);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "Command DEVICE SWITCH [ FAILURE ]: " + channel_uuid + ", TO: " + destination + ", DEVICE: " + devicetype);
                Log.e(TAG, "onError: " + error);
                if(callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * toGSM true sends strategy "gsm-only" and false sends "voip-only"; the device type is always
     * "mobile".
     */
    protected void devSwitchStrategyCommand(final boolean toGSM, final String channel_uuid, final PushCallback callback) {
        final String strategy = toGSM ? "gsm-only" : "voip-only";
        grid.getAlerterChannel().push("devswitch", AlerterMapper.mapDevswitchStrategyToJsonNode(channel_uuid, strategy, "mobile"), new PushCallback() {

            @Override
            public void onSuccess() {
                Log.v(TAG, "Command DEVICE SWITCH [ OK ]: " + channel_uuid + ", STRATEGY: " + strategy + ", DEVICE: " + "mobile");
                if(callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "Command DEVICE SWITCH [ FAILURE ]: " + channel_uuid + ", STRATEGY: " + strategy + ", DEVICE: " + "mobile");
                Log.e(TAG, "onError: " + error);
                if(callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * The six recording methods differ only in the signal string they pass to
     * executeRecordingCommand.
     */
    public void startRecording(final String channel_uuid, final PushCallback callback) {
        executeRecordingCommand(channel_uuid, "start", callback);
    }

    public void maskRecording(final String channel_uuid, final PushCallback callback) {
        executeRecordingCommand(channel_uuid, "mask", callback);
    }

    public void unmaskRecording(final String channel_uuid, final PushCallback callback) {
        executeRecordingCommand(channel_uuid, "unmask", callback);
    }

    public void pauseRecording(final String channel_uuid, final PushCallback callback) {
        executeRecordingCommand(channel_uuid, "pause", callback);
    }

    public void resumeRecording(final String channel_uuid, final PushCallback callback) {
        executeRecordingCommand(channel_uuid, "resume", callback);
    }

    public void stopRecording(final String channel_uuid, final PushCallback callback) {
        executeRecordingCommand(channel_uuid, "stop", callback);
    }

    /**
     * Every recording action uses the record event; the signal inside the payload selects the
     * action.
     */
    private void executeRecordingCommand(final String channel_uuid, final String signal, final PushCallback callback) {
        grid.getAlerterChannel().push("record", AlerterMapper.mapRecordingToJsonNode(channel_uuid, signal), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command RECORD [ OK ]: " + channel_uuid + " " + signal);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "Command RECORD [ FAILURE ]: " + channel_uuid + " " + signal);
                Log.e(TAG, "onError: " + error);
                if(callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Unlike the other call commands, it takes no channel UUID; the payload holds only the device
     * type and the destination.
     */
    protected void makeCallCommand(final String devicetype, final String destination, final PushCallback callback) {
        grid.getAlerterChannel().push("makecall", AlerterMapper.mapMakeCallToJsonNode(devicetype, destination), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command DEVICE SWITCH [ OK ]: " + "TO: " + destination + ", DEVICE: " + devicetype);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "Command DEVICE SWITCH [ FAILURE ]: " + "TO: " + destination + ", DEVICE: " + devicetype);
                Log.e(TAG, "onError: " + error);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Only ERROR is dispatched, and data[0] must then be a GridError or the cast throws
     * ClassCastException. Any other event reaches no listener.
     */
    @Override
    protected void notifyObservers(AlerterManager.AlerterEvent event, Object... data) {
        for (AlerterCallListener listener : mSubscriberInternalList) {
            switch (event) {
                case ERROR:
                    listener.onError((GridError) data[0]);
                    break;
            }
        }
    }

    /**
     * Same dispatch as notifyObservers, over the same subscriber list.
     */
    @Override
    protected void notifyInternalObservers(AlerterManager.AlerterEvent event, Object... data) {
        for (AlerterCallListener listener : mSubscriberInternalList) {
            switch (event) {
                case ERROR:
                    listener.onError((GridError) data[0]);
                    break;
            }
        }
    }

    /**
     * True as soon as one device has type "mobile"; an empty map returns false without looping. A
     * device with a null type would throw NullPointerException from equals.
     */
    private boolean isMobileDeviceAvailable(Map<String, AlerterDevice> deviceList) {
        if (deviceList.isEmpty()) return false;
        for (Map.Entry<String, AlerterDevice> entry : deviceList.entrySet()) {
            if (entry.getValue().getType().equals("mobile")) return true;
        }
        return false;
    }

    /**
     * Null is ignored, and contains uses equals, so a listener already present is not added again.
     */
    public void addblfCallStateListener(BLFCallStateListener blfCallStateListener) {
        if (blfCallStateListener != null) {
            if (!blfCallStateListeners.contains(blfCallStateListener))
                this.blfCallStateListeners.add(blfCallStateListener);
        }
    }

    public void removeblfCallStateListener(BLFCallStateListener blfCallStateListener) {
        this.blfCallStateListeners.remove(blfCallStateListener);
    }

    /**
     * callStateChanged is skipped while callList is empty, but callInfosChanged always runs. When
     * the index is empty it gets a fresh empty map, so listeners can clear their meta view.
     */
    public void updateCallStateListeners() {
        if (!blfCallStateListeners.isEmpty()) for (BLFCallStateListener listener : blfCallStateListeners) {
            if (!callList.isEmpty()) listener.callStateChanged(callList);
            if (!callListInfo.isEmpty()) listener.callInfosChanged(callListInfo);
            else listener.callInfosChanged(new HashMap<>());
        }
    }

    public void addDeviceListListener(DeviceListListener deviceListListener) {
        this.deviceListListeners.add(deviceListListener);
    }

    public void removeDeviceListListener(DeviceListListener deviceListListener) {
        this.deviceListListeners.remove(deviceListListener);
    }

    /**
     * Both callers in this class pass the deviceList field. An empty map notifies nobody, so after
     * every device is removed, listeners keep their last non-empty list.
     */
    public void updateDeviceListListeners(Map<String, AlerterDevice> deviceList) {
        if (!deviceListListeners.isEmpty()) {
            for (DeviceListListener listener : deviceListListeners) {
                if (!deviceList.isEmpty()) listener.deviceListChanged(deviceList);
            }
        }
    }

    /**
     * The notify methods act only on ERROR; the other constant reaches no listener.
     */
    public enum AlerterEvent {
        SOPHO_ERROR,
        ERROR
    }
}
