/*
 * Manages one chat channel on the grid. It joins the channel with a payload built from user
 * settings, pushes user messages, summary edits and history requests, and turns incoming envelopes
 * into listener calls. History, message and conversation-meta envelopes are parsed on a single
 * background thread, so they are handled one at a time in submission order. Typing envelopes
 * notify listeners at once on the delivering thread. Parsed results reach only the internal
 * subscriber list, through notifyInternalObservers, and the four incoming callbacks are exposed by
 * event name through getListenerMap. History is fetched page by page: each parsed page requests
 * the next one until its next cursor is empty or null.
 */
package com.galvevik.vera.grid;

import android.util.Log;

import com.galvevik.vera.grid.avatar.Avatar;
import com.galvevik.vera.grid.avatar.AvatarProvider;
import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelStackListener;
import com.galvevik.vera.grid.dialox.ConversationMeta;
import com.galvevik.vera.grid.dialox.ConversationMetaMapper;
import com.galvevik.vera.grid.dialox.DialoxEvent;
import com.galvevik.vera.grid.dialox.DialoxHistory;
import com.galvevik.vera.grid.dialox.DialoxHistoryEvent;
import com.galvevik.vera.grid.dialox.DialoxHistoryEventMapper;
import com.galvevik.vera.grid.dialox.DialoxHistoryMapper;
import com.galvevik.vera.grid.dialox.DialoxListener;
import com.galvevik.vera.grid.dialox.DialoxRequestMapper;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.galvevik.vera.grid.settings.SettingsState;
import com.galvevik.vera.grid.settings.SettingsStateProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Also implements the channel stack callbacks, but its onError and onJoin only log.
 */
public class DialoxManager extends GridConnectedManager<DialoxListener, DialoxEvent> implements
        ChannelStackListener {

    private final String TAG = "DialoxManager";

    public static final String CONVERSATION_ID_MAIN = "main";

    /**
     * Field names read inside a message payload to find a summary card's subtitle in messageEvent.
     */
    private static final String KEY_CLASS = "class";
    private static final String KEY_CARD = "card";
    private static final String KEY_SUBTITLE = "subtitle";
    private static final String KEY_PAYLOAD = "payload";
    private static final String KEY_AREA_NAME = "area_name";

    /**
     * Keys of the join payload assembled in joinChannel.
     */
    private static final String KEY_VERSION = "version";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_CONVERSATION_ID = "conversation_id";
    public static final String KEY_COMPANY_NAME = "company_name";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_FRONTEND_CAPABILITIES = "frontend_capabilities";
    private static final String KEY_MARKDOWN = "markdown";
    private static final String KEY_TEMPLATES = "templates";
    private static final String KEY_EVENTS = "events";
    private static final String KEY_LINKS = "links";
    private static final String KEY_CONTEXT = "context";
    private static final String KEY_USER = "user";
    private static final String KEY_OTHER = "other";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_BRAND = "brand";
    private static final String KEY_PROFILE_PICTURE = "profile_picture";
    private static final String KEY_DISPLAY_NAME = "display_name";

    /**
     * Value of the payload's class field that marks a summary card.
     */
    private static final String CLASS_SUMMARY = "summary";

    public static final String PARTY_CALLER = "caller";
    public static final String PARTY_CALLEE = "callee";
    public static final String COMPANY_COLIGO = "coligo";
    public static final String KEY_PARTY = "party";

    /**
     * Display name sent for the main conversation in place of the one from settings.
     */
    public static final String DISPLAY_NAME_SHOMI = "Shomi";

    public static final String EMPTY_STRING = "";

    /**
     * Channel event names; getListenerMap keys each of the four callbacks by one of these.
     */
    public static final String ON_HISTORY = "history";
    public static final String ON_MESSAGE = "message";
    public static final String ON_CONVERSATION_META = "conversation_meta";
    public static final String ON_TYPING = "typing";

    /**
     * Built once in the constructor and handed out through getListenerMap.
     */
    private final IMessageCallback mHistoryListener;
    private final IMessageCallback mConversationMetaListener;
    private final IMessageCallback mTypingListener;
    private final IMessageCallback mMessageListener;

    /**
     * Single worker thread, so parsed events and leave run strictly one after another in the order
     * they were submitted.
     */
    private final ExecutorService executor;

    /* package */DialoxManager() {
        // The executor field is read when a message arrives, not when the callback is built, so
        // assigning it after the callbacks works once construction has finished.
        this.mHistoryListener = new IMessageCallback() {
            @Override
            public void onMessage(final Envelope envelope) {
                Log.d(TAG, "mHistoryListener() called with: envelope = [" + envelope + "]");
                // Parsing moves off the delivering thread onto the single executor, keeping
                // history handling in order with the other queued events.
                executor.execute(() -> historyEvent(envelope));
            }
        };
        this.mConversationMetaListener = new IMessageCallback() {
            @Override
            public void onMessage(Envelope envelope) {
                Log.d(TAG, "mConversationMetaListener() called with: envelope = [" + envelope.getFullPayloadAsString() + "]");
                executor.execute(() -> conversationMetaEvent(envelope));
            }
        };
        this.mTypingListener = new IMessageCallback() {
            @Override
            public void onMessage(Envelope envelope) {
                Log.d(TAG, "mTypingListener() called with: envelope = [" + envelope + "]");
                // Runs directly on the delivering thread instead of the executor, so a thinking
                // signal can reach listeners before earlier messages still queued on the executor.
                notifyInternalObservers(DialoxEvent.THINKING);
            }
        };
        this.mMessageListener = new IMessageCallback() {
            @Override
            public void onMessage(final Envelope envelope) {
                Log.d(TAG, "mMessageListener() called with: envelope = [" + envelope + "]");
                executor.execute(() -> messageEvent(envelope));
            }
        };
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Empty, so any notifyObservers call does nothing; this class reports its events only through
     * notifyInternalObservers.
     */
    @Override
    protected void notifyObservers(DialoxEvent event, Object... varargs) {
    }

    /**
     * Builds a fresh map on every call, so a caller changing it does not affect later calls.
     */
    Map<String, IMessageCallback> getListenerMap() {
        final Map<String, IMessageCallback> messages = new HashMap<>();

        messages.put(DialoxManager.ON_HISTORY, mHistoryListener);
        messages.put(DialoxManager.ON_MESSAGE, mMessageListener);
        messages.put(DialoxManager.ON_CONVERSATION_META, mConversationMetaListener);
        messages.put(DialoxManager.ON_TYPING, mTypingListener);

        return messages;
    }

    @Override
    protected void notifyInternalObservers(DialoxEvent event, Object... varargs) {
        // Every internal subscriber receives the same event. varargs[0] must hold the type that
        // matches the event, or the cast throws ClassCastException; THINKING needs no argument.
        for (final DialoxListener listener : mSubscriberInternalList) {
            switch (event) {
                case CONVERSATION_META:
                    ConversationMeta conversationMeta = (ConversationMeta) varargs[0];
                    listener.onConversationMeta(conversationMeta);
                    break;
                case HISTORY:
                    DialoxHistory history = (DialoxHistory) varargs[0];
                    listener.onHistory(history);
                    break;
                case SUMMARY:
                    String summary = (String) varargs[0];
                    listener.onSummaryReceived(summary);
                    break;
                case THINKING:
                    listener.onShomiThinkingEvent(true);
                    break;
                case MESSAGE:
                    // A message first turns thinking off, so listeners see the thinking state end
                    // before the message is delivered.
                    listener.onShomiThinkingEvent(false);

                    DialoxHistoryEvent historyEvent = (DialoxHistoryEvent) varargs[0];
                    listener.onShomiMessageReceived(historyEvent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends the edited summary as a user_action push; the caller's callback receives the outcome.
     */
    public void updateSummary(String summary, EnvelopeCallback callback) {
        JsonNode payload = DialoxRequestMapper
                .mapEditSummaryRequest(summary);
        grid.getDialoxChannelInternal().push("user_action", payload, callback);
    }

    public void deleteSummary() {
        JsonNode payload = DialoxRequestMapper.mapDeleteRequest();
        // Both overrides only defer to EnvelopeCallback, so the outcome is left to its own
        // handling and no caller is told of it.
        grid.getDialoxChannelInternal().push("user_action", payload, new EnvelopeCallback() {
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

    /**
     * Joins with a payload shaped as {version, conversation_id, context: {user, other,
     * frontend_capabilities}}. conversationId must be non-null because equalsIgnoreCase is called
     * on it.
     */
    public void joinChannel(String conversationId, String language, String party, String displayNumber, String displayCompanyName, String segmentType) {
        String displayNameIn = null;
        String firstName = null;
        String lastName = null;

        String profilePictureKey = null;
        SettingsState settings = SettingsStateProvider.INSTANCE.getSettings();

        // Missing settings or missing values become empty strings, so every name field is sent as
        // a string rather than null.
        if (settings != null) {
            displayNameIn = settings.getValue(SettingsState.DISPLAY_NAME);
            firstName = settings.getValue("firstname");
            lastName = settings.getValue("lastname");
            profilePictureKey = settings.getValue(SettingsState.AVATAR);

            if (displayNameIn == null)
                displayNameIn = "";
            if (firstName == null)
                firstName = "";
            if (lastName == null)
                lastName = "";
            if (profilePictureKey == null)
                profilePictureKey = "";
        } else {
            Log.w(TAG, "joinChannel(): SettingsState is null, proceeding with fallback values");
            profilePictureKey = "";
            displayNameIn = "";
            firstName = "";
            lastName = "";
        }

        // An empty key yields null here, so profile_picture is then sent as null in both user and
        // other.
        String profilePictureLink = resolveAvatarLink(profilePictureKey);

        Map<String, Object> user = new HashMap<>();
        user.put(KEY_LANGUAGE, language);
        user.put(KEY_FIRST_NAME, firstName);
        user.put(KEY_LAST_NAME, lastName);
        user.put(KEY_PROFILE_PICTURE, profilePictureLink);
        user.put(KEY_BRAND, segmentType);

        Map<String, Object> other = new HashMap<>();

        // For the main conversation the display name is always Shomi, whatever the settings hold;
        // the comparison ignores case, so MAIN matches too.
        if (conversationId.equalsIgnoreCase(CONVERSATION_ID_MAIN)) {
            displayNameIn = DISPLAY_NAME_SHOMI;
        }

        other.put(KEY_PARTY, party);
        other.put(KEY_NUMBER, displayNumber);
        // area_name is always sent as an empty string.
        other.put(KEY_AREA_NAME, "");
        other.put(KEY_PROFILE_PICTURE, profilePictureLink);
        other.put(KEY_DISPLAY_NAME, displayNameIn);
        other.put(KEY_COMPANY_NAME, displayCompanyName);

        Map<String, Object> context = new HashMap<>();
        context.put(KEY_USER, user);
        context.put(KEY_OTHER, other);

        // All four frontend capabilities are declared true and placed in context beside user and
        // other.
        Map<String, Object> capabilities = new HashMap<>();
        capabilities.put(KEY_MARKDOWN, true);
        capabilities.put(KEY_TEMPLATES, true);
        capabilities.put(KEY_EVENTS, true);
        capabilities.put(KEY_LINKS, true);
        context.put(KEY_FRONTEND_CAPABILITIES, capabilities);

        Map<String, Object> datum = new HashMap<>();
        // version is taken from the channel itself at join time.
        datum.put(KEY_VERSION, grid.getDialoxChannelInternal().getChannelApiVersion());
        datum.put(KEY_CONVERSATION_ID, conversationId);
        datum.put(KEY_CONTEXT, context);

        JsonNode payload = new ObjectMapper().valueToTree(datum);
        grid.getDialoxChannelInternal().channelJoin(payload);
    }

    // Returns the download link for the given avatar key, or null when none can be resolved
    private String resolveAvatarLink(String profilePictureKey) {
        Avatar avatar = AvatarProvider.INSTANCE.getAvatar();
        if (avatar != null && profilePictureKey != null && !profilePictureKey.isEmpty()) {
            return avatar.getAvatarDownloadLink(profilePictureKey);
        }
        return null;
    }

    /**
     * Wraps the caller's callback to log the outcome before forwarding it; pushCallback is called
     * without a null check, so it must not be null.
     */
    public void sendUserAction(String message, final PushCallback pushCallback) {
        JsonNode payload = DialoxRequestMapper
                .mapUserMessageRequest(message);
        grid.getDialoxChannelInternal().push("user_action", payload, new PushCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "User message ******* successfully sent");
                pushCallback.onSuccess();
            }

            @Override
            public void onError(GridError gridError) {
                Log.d(TAG, "Error ******* couldn't be sent due to - > " + gridError.getErrorMessage());
                pushCallback.onError(gridError);
            }
        });
    }

    /**
     * Queued on the executor, so the channel is left only after every event queued before this
     * call has been handled.
     */
    public void leave() {
        executor.execute(() -> grid.getDialoxChannelInternal().leave());
    }

    /**
     * The response is handled on the executor, like other history events. historyEvent requests
     * the following page, so pages keep chaining until one comes back with an empty or null next.
     */
    public void getHistory(String next) {
        JsonNode payload = DialoxRequestMapper.mapGetHistoryRequest(next);
        // Only onSuccess queues historyEvent, so a failed page ends the chain of history requests.
        grid.getDialoxChannelInternal().push("get_history", payload, new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                super.onSuccess(envelope);
                executor.execute(() -> historyEvent(envelope));
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);
            }
        });
    }

    /**
     * longString must be non-null, since its length is read first.
     */
    public static void logLongString(String tag, String longString) {

        // Set the maximum chunk length
        int maxLogSize = 4000;

        // If the message is longer than the maximum chunk length, break it into chunks and log each chunk
        if (longString.length() > maxLogSize) {
            // Example: 9000 characters are logged as [0,4000), [4000,8000) and [8000,9000);
            // Math.min keeps the last end inside the string.
            for (int i = 0; i < longString.length(); i += maxLogSize) {
                int end = Math.min(longString.length(), i + maxLogSize);
                Log.d(tag, longString.substring(i, end));
            }
        } else {
            // If the message is shorter than the maximum chunk length, log it as is
            Log.d(tag, longString);
        }
    }


    /**
     * Parses a pushed message. Shomi, user and summary-template messages go to listeners as
     * MESSAGE, and a summary card also sends its subtitle as SUMMARY, so one envelope can raise
     * both events.
     */
    private void messageEvent(final Envelope envelope) {
        final JsonNode fullPayload = envelope.getPayload();
        // An envelope without a payload is ignored.
        if (fullPayload == null)
            return;

        if (fullPayload.has("payload")) {
            DialoxHistoryEvent historyEvent = DialoxHistoryEventMapper.MAP.fromJson(fullPayload);

            // Other kinds of event are parsed but not forwarded; the summary check below still
            // runs for them.
            if (historyEvent.isShomiMessageEvent() || historyEvent.isUserMessageEvent() || historyEvent.isSummaryTemplate())
                notifyInternalObservers(DialoxEvent.MESSAGE, historyEvent);

            // get returns null only when the key is absent; a JSON null value passes, and its
            // later path lookups come back as missing nodes, so no summary is sent.
            JsonNode childPayload = fullPayload.get(KEY_PAYLOAD);
            if (childPayload == null)
                return;

            // asText(null) gives null when class is absent, and calling equals on the constant
            // avoids dereferencing that null.
            String className = childPayload.path(KEY_CLASS).asText(null);
            if (CLASS_SUMMARY.equals(className)) {
                JsonNode cardNode = childPayload.path(KEY_CARD);

                if (cardNode == null || cardNode.isMissingNode())
                    return;

                JsonNode subtitleNode = cardNode.path(KEY_SUBTITLE);
                // A missing, JSON-null or empty subtitle sends no SUMMARY.
                if (subtitleNode == null || subtitleNode.isNull() || subtitleNode.isMissingNode())
                    return;

                String subtitle = subtitleNode.asText();
                if (subtitle == null || subtitle.isEmpty())
                    return;

                notifyInternalObservers(DialoxEvent.SUMMARY, subtitle);
            }
        }
    }

    /**
     * A null parse result is dropped without notifying anyone.
     */
    private void conversationMetaEvent(final Envelope envelope) {
        Log.d(TAG, "conversationMetaEvent() called with: envelope = [" + envelope + "]");
        final JsonNode payload = envelope.getPayload();
        ConversationMeta history = ConversationMetaMapper.MAP.fromJson(payload);
        if (history != null) {
            Log.d(TAG, "conversationMetaEvent parsed: conversationId=" + history.getConversationId()
                    + ", unreadCount=" + history.getUnreadMessageCount()
                    + ", lastMessageDate=" + history.getLastMessageDate());
            notifyConversationMeta(history);
        }
    }

    /**
     * Runs on the executor, both for pushed history and for each page fetched through getHistory.
     */
    private void historyEvent(final Envelope envelope) {
        Log.d(TAG, "historyEvent() called with: envelope = [" + envelope + "]");
        final JsonNode payload = envelope.getPayload();
        DialoxHistory history = DialoxHistoryMapper.MAP.fromJson(payload);
        if (history != null) {
            Log.d(TAG, "historyEvent parsed: eventsCount=" + history.getEvents().size()
                    + ", next=" + history.getNext());
            // Listeners receive this page before the next one is requested. That response is
            // queued behind this call on the same thread, so pages are handled in order.
            notifyHistory(history);

            String next = history.getNext();
            if (next != null && !next.isEmpty()) {
                Log.d(TAG, "Next history chunk " + next);
                getHistory(next);
            }

            // Every page carrying a summary subtitle raises its own SUMMARY event, after the next
            // page has been requested.
            String firstSummary = history.getSummarySubtitle();
            if (firstSummary != null) {
                Log.d(TAG, "First summary subtitle received");
                notifyInternalObservers(DialoxEvent.SUMMARY, firstSummary);
            }
        }
    }

    private void notifyConversationMeta(ConversationMeta conversationMeta) {
        notifyInternalObservers(DialoxEvent.CONVERSATION_META, conversationMeta);
    }

    private void notifyHistory(DialoxHistory history) {
        notifyInternalObservers(DialoxEvent.HISTORY, history);
    }

    /**
     * Channel errors are only logged; no listener is told of them.
     */
    @Override
    public void onError(GridError gridError) {
        Log.d(TAG, "onError ChannelStackListener");

    }

    /**
     * Join confirmations are only logged; nothing else happens here.
     */
    @Override
    public void onJoin(Envelope envelope) {
        Log.d(TAG, "onJoin ChannelStackListener");
    }
}
