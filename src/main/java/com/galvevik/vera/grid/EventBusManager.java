/*
 * Turns voicemail events received on the event-bus channel into listener callbacks and greenrobot
 * EventBus posts. getListenerMap ties the three voicemail event names to callbacks. Each callback
 * notifies internal observers first, then public observers, then posts a BusVoicemailEvent on the
 * default EventBus. Channel join and error notices arrive through ChannelStackListener and follow
 * the same internal-then-public order. dispatchEvent picks the EventBusListener method by
 * comparing event codes, and fills in defaults when arguments are missing.
 */
package com.galvevik.vera.grid;

import android.util.Log;

import com.galvevik.vera.grid.channel.ChannelEvent;
import com.galvevik.vera.grid.channel.ChannelStackListener;
import com.galvevik.vera.grid.channel.EventBusEvent;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.eventbus.EventBusListener;
import com.galvevik.vera.grid.model.BusVoicemailEvent;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class EventBusManager extends GridConnectedManager<EventBusListener, EventBusEvent>
        implements ChannelStackListener {
    private static final String TAG = "EventBusManager";

    /**
     * Default wait in seconds for a created voicemail. It is turned into milliseconds before use,
     * giving 60000.
     */
    private static final int VM_CREATED_DELAY_SECONDS_DEFAULT = 60;

    /**
     * Event names the channel delivers; they key the map from getListenerMap.
     */
    public static final String EVT_VM_CREATED = "Voice.Voicemail.VoicemailMessageCreated";
    public static final String EVT_VM_UPDATED = "Voice.Voicemail.VoicemailMessageUpdated";
    public static final String EVT_VM_DELETED = "Voice.Voicemail.VoicemailMessageDeleted";

    // = = = = = = = = = = = =
    // ChannelStackListener Methods
    // = = = = = = = = = = = =
    @Override
    public void onError(GridError error) {
        // Internal observers are notified before public ones, here and in every other notify pair
        // in this class.
        Log.e(TAG, "onError: " + error.getErrorMessage());
        notifyInternalObservers(EventBusEvent.ERROR, error);
        notifyObservers(EventBusEvent.ERROR, error);
    }

    @Override
    public void onJoin(Envelope envelope) {
        Log.d(TAG, "onJoin: EventBus channel joined");
        notifyInternalObservers(EventBusEvent.JOINED);
        notifyObservers(EventBusEvent.JOINED);
    }


    // = = = = = = = = = = = =
    // EventBusListener dispatch
    // = = = = = = = = = = = =
    private static boolean isJoined(EventBusEvent event) {
        // Joined is recognised by the code of ChannelEvent.JOINED, not by EventBusEvent identity;
        // a null event never counts as joined.
        return event != null && event.getEvent() == ChannelEvent.JOINED.getEvent();
    }

    private static boolean isError(EventBusEvent event) {
        return event != null && event.getEvent() == ChannelEvent.ERROR.getEvent();
    }

    @Override
    protected void notifyObservers(EventBusEvent event, Object... args) {
        for (EventBusListener listener : mSubscriberList) {
            dispatchEvent(listener, event, args);
        }
    }

    @Override
    protected void notifyInternalObservers(EventBusEvent event, Object... args) {
        for (EventBusListener listener : mSubscriberInternalList) {
            dispatchEvent(listener, event, args);
        }
    }

    private void dispatchEvent(EventBusListener listener, EventBusEvent event, Object... args) {
        // Events are matched by their getEvent() code. A null event, or a code that matches no
        // branch, is ignored.
        if (event != null) {

            if (event.getEvent() == EventBusEvent.VOICEMAIL_MESSAGE_CREATED.getEvent()) {
                // Uses the delay passed by the created callback, already in milliseconds. With no
                // args it falls back to 60 * 1000 = 60000 ms. The first arg must be a boxed Long
                // for the cast to succeed.
                long delay = args != null && args.length > 0 ? (long) args[0] : VM_CREATED_DELAY_SECONDS_DEFAULT*1000;

                listener.onVoicemailMessageCreated(delay);
            } else if (event.getEvent() == EventBusEvent.VOICEMAIL_MESSAGE_UPDATED.getEvent()) {
                listener.onVoicemailMessageUpdated();
            } else if (event.getEvent() == EventBusEvent.VOICEMAIL_MESSAGE_DELETED.getEvent()) {
                listener.onVoicemailMessageDeleted();
            } else if (isJoined(event)) {
                listener.onEventBusJoined();
            } else if (isError(event)) {
                // A missing error is replaced by a CHANNEL_ERROR with an empty code and the
                // message Unknown error, so listeners never receive null.
                GridError error = args != null && args.length > 0 ? (GridError) args[0] : null;

                if (error == null) {
                    error = new GridError(ErrorType.CHANNEL_ERROR, "", "Unknown error");
                }

                listener.onEventBusError(error);
            }
        }
    }

    // = = = = = = = = = = = =
    // Message listeners
    // = = = = = = = = = = = =
    public Map<String, IMessageCallback> getListenerMap() {
        // A new map on each call; its keys are the exact event-name strings above.
        Map<String, IMessageCallback> map = new HashMap<>();
        map.put(EVT_VM_CREATED, voicemailCreatedCallback);
        map.put(EVT_VM_UPDATED, voicemailUpdatedCallback);
        map.put(EVT_VM_DELETED, voicemailDeletedCallback);

        return map;
    }

    // = = = = = = = = =
    // IMessageCallback
    // = = = = = = = = =
    private final IMessageCallback voicemailCreatedCallback = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            Log.d(TAG, "EventBus " + EVT_VM_CREATED + ": " + envelope);
            // The delay is read once, and the same value goes to both observer lists and to the
            // EventBus post.
            long delayMillis = extractCreatedDelayMillis(envelope);
            notifyInternalObservers(EventBusEvent.VOICEMAIL_MESSAGE_CREATED, delayMillis);
            notifyObservers(EventBusEvent.VOICEMAIL_MESSAGE_CREATED, delayMillis);
            EventBus.getDefault().post(new BusVoicemailEvent(BusVoicemailEvent.Type.CREATED, delayMillis));
        }
    };

    private final IMessageCallback voicemailUpdatedCallback = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            Log.d(TAG, "EventBus " + EVT_VM_UPDATED + ": " + envelope);
            notifyInternalObservers(EventBusEvent.VOICEMAIL_MESSAGE_UPDATED);
            notifyObservers(EventBusEvent.VOICEMAIL_MESSAGE_UPDATED);
            // Updated and deleted events carry no delay, so 0 is posted.
            EventBus.getDefault().post(new BusVoicemailEvent(BusVoicemailEvent.Type.UPDATED, 0L));
        }
    };

    private final IMessageCallback voicemailDeletedCallback = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            Log.d(TAG, "EventBus " + EVT_VM_DELETED + ": " + envelope);
            notifyInternalObservers(EventBusEvent.VOICEMAIL_MESSAGE_DELETED);
            notifyObservers(EventBusEvent.VOICEMAIL_MESSAGE_DELETED);
            EventBus.getDefault().post(new BusVoicemailEvent(BusVoicemailEvent.Type.DELETED, 0L));
        }
    };

    /**
     * Reads payload.payload.duration, in seconds, from the envelope and returns milliseconds. For
     * duration 30 the result is 30000. If duration is missing, the result is 60000. If duration
     * cannot be read as a number, asInt falls back to 60, again giving 60000. Multiplying by 1000L
     * does the arithmetic in long. Any parsing exception is logged and the default is returned.
     */
    private long extractCreatedDelayMillis(Envelope envelope) {
        try {
            JsonNode jsonNode = envelope.getPayload();

            if (jsonNode != null && jsonNode.has("payload")) {
                JsonNode duration = jsonNode.get("payload");

                if (duration != null && duration.has("duration")) {
                    return duration.get("duration").asInt(VM_CREATED_DELAY_SECONDS_DEFAULT) * 1000L;
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "extractCreatedDelayMillis: failed to parse payload", e);
        }

        return VM_CREATED_DELAY_SECONDS_DEFAULT * 1000L;
    }

}
