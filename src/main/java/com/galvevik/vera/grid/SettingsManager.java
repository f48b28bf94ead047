/*
 * Pushes presence, status, sub-status, job title and auto CRM/email settings to grid channels, and
 * turns each push result into listener events or log lines. Incoming "settings_diff" messages,
 * registered through getListenerMap, first go through handleDiffMessage. It applies msub link
 * changes to encrypted storage and avatar changes to the settings provider, then returns true. Any
 * other diff is parsed into a SettingsDiffOperation, applied to the provider's current
 * SettingsState, saved back and broadcast. Both notify methods send each SettingsEvent to their
 * own subscriber list, casting data[0] to the type the matching listener method takes.
 */
package com.galvevik.vera.grid;

import android.util.Log;

import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelEvent;
import com.galvevik.vera.grid.channel.SettingsEvent;
import com.galvevik.vera.grid.channel.SettingsListener;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.mapper.UmcInstallationMapper;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.galvevik.vera.grid.settings.ISettingsManager;
import com.galvevik.vera.grid.settings.SettingsDiffOperation;
import com.galvevik.vera.grid.settings.SettingsMapper;
import com.galvevik.vera.grid.settings.SettingsPresenceMapper;
import com.galvevik.vera.grid.settings.SettingsState;
import com.galvevik.vera.grid.settings.SettingsStateProvider;
import com.galvevik.vera.grid.settings.SettingsStateProviderCallback;
import com.galvevik.vera.grid.sip.MSubResponse;
import com.galvevik.vera.utils.common.preferences.DataStoreManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SettingsManager extends GridConnectedManager<SettingsListener, ChannelEvent> implements ISettingsManager {

    private final String tag = SettingsManager.class.getSimpleName();

    /**
     * Single Gson instance, used in mSettingsDiff to turn the envelope payload into a
     * SettingsDiffOperation.
     */
    private final Gson gson = new Gson();

    @Override
    public void setPresenceState(boolean state) {
        // true sends SettingsState.VISIBLE and false sends NOT_VISIBLE, on the settings channel
        // rather than the roster presence channel.
        String presenceState = state ? SettingsState.VISIBLE : SettingsState.NOT_VISIBLE;
        grid.getSettingsChannelInternal().push("settings_update",
                SettingsPresenceMapper.mapPresenceState(presenceState),
                new PushCallback() {
                    @Override
                    public void onSuccess() {
                        // Listeners receive the value that was requested, and only after the
                        // server accepted the push.
                        notifyObservers(SettingsEvent.PRESENCE_UPDATED, state);
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.w(tag, "onError: " + error);
                        // On failure listeners get the negation of the requested value, so a
                        // failed attempt to become visible (true) reports false.
                        notifyObservers(SettingsEvent.PRESENCE_UPDATE_ERROR, !state);
                    }
                });
    }

    @Override
    public void setPresenceState(String status) {
        // Only "online" is sent as "reset_status", and every other status as "set_status".
        // Objects.equals lets a null status through, and it then takes "set_status".
        String action = "set_status";
        if (Objects.equals(status, "online")) {
            action = "reset_status";
        }
        // Status goes to the roster presence channel, and neither outcome reaches listeners; both
        // are only logged.
        grid.getRosterPresenceChannelInternal().push(action,
                SettingsPresenceMapper.mapPresencePersist(status, true),
                new PushCallback() {
                    @Override
                    public void onSuccess() {

                        Log.i(tag, "onSuccess, status: " + status);
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.i(tag, "onError, status error: " + error);
                    }
                });
    }

    @Override
    public void setPresenceStateSubStatus(String subStatus) {
        // Sub-status also goes to the roster presence channel as "set_sub_status", and its result
        // is only logged.
        grid.getRosterPresenceChannelInternal().push("set_sub_status",
                SettingsPresenceMapper.mapPresenceSubStatus(subStatus),
                new PushCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i(tag, "onSuccess, subStatus: " + subStatus);
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.i(tag, "onError, subStatus error: " + error);
                    }
                });
    }

    @Override
    public void setJobTitle(String title) {
        grid.getSettingsChannelInternal().push("settings_update",
                SettingsPresenceMapper.mapJobTitle(title),
                new PushCallback() {
                    @Override
                    public void onSuccess() {
                        // Success echoes the title that was sent, not a value read back from the
                        // server.
                        notifyObservers(SettingsEvent.JOB_TITLE_UPDATED, title);
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.w(tag, "onError: " + error);
                        // On failure listeners get the error's message text instead of the title,
                        // through the same String-typed data slot.
                        notifyObservers(SettingsEvent.JOB_TITLE_UPDATE_ERROR, error.getErrorMessage());
                    }
                });
    }

    @Override
    public void setAutoCRM(Boolean enable) {
        // Auto CRM and auto email pushes notify no listener, and success and failure alike are
        // logged at warning level.
        grid.getSettingsChannelInternal().push("settings_update",
                SettingsPresenceMapper.mapAutoCRM(enable),
                new PushCallback() {
                    @Override
                    public void onSuccess() {
                        Log.w(tag, "onSuccess");
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.w(tag, "onError: " + error);
                    }
                });
    }

    @Override
    public void setAutoEmail(Boolean enable) {
        grid.getSettingsChannelInternal().push("settings_update",
                SettingsPresenceMapper.mapAutoEmail(enable),
                new PushCallback() {
                    @Override
                    public void onSuccess() {
                        Log.w(tag, "onSuccess");
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.w(tag, "onError: " + error);
                    }
                });
    }

    /**
     * Each listener is checked against every event with independent ifs, so one call can reach
     * only the branch whose event id matches. data[0] must be a Boolean for the two presence
     * events, a SettingsState for SETTINGS_STATE, and a String for the job title and avatar
     * events. MSUB_UPDATED reads no data and may be sent with no arguments. An event that reads
     * data[0] throws if called with an empty array, and throws a ClassCastException if given the
     * wrong type.
     */
    @Override
    protected void notifyObservers(ChannelEvent event, Object... data) {
        for (SettingsListener listener : mSubscriberList) {
            if (event.getEvent() == SettingsEvent.PRESENCE_UPDATED.getEvent()) {
                listener.onPresenceUpdated((Boolean) data[0]);
            }

            if (event.getEvent() == SettingsEvent.PRESENCE_UPDATE_ERROR.getEvent()) {
                listener.onPresenceUpdateError((Boolean) data[0]);
            }

            if (event.getEvent() == SettingsEvent.SETTINGS_STATE.getEvent()) {
                listener.onSettingsReceived((SettingsState) data[0]);
            }

            if (event.getEvent() == SettingsEvent.JOB_TITLE_UPDATED.getEvent()) {
                listener.onJobTitleUpdated((String) data[0]);
            }

            if (event.getEvent() == SettingsEvent.JOB_TITLE_UPDATE_ERROR.getEvent()) {
                listener.onJobTitleUpdateError((String) data[0]);
            }

            if (event.getEvent() == SettingsEvent.MSUB_UPDATED.getEvent()) {
                listener.onMSubChanged();
            }

            if (event.getEvent() == SettingsEvent.AVATAR_UPDATED.getEvent()) {
                listener.onAvatarUpdated((String) data[0]);
            }
        }
    }

    @Override
    protected void notifyInternalObservers(ChannelEvent event, Object... data) {
        // Same dispatch as notifyObservers but over mSubscriberInternalList, so a new event has to
        // be added to both methods.
        for (SettingsListener listener : mSubscriberInternalList) {
            if (event.getEvent() == SettingsEvent.PRESENCE_UPDATED.getEvent()) {
                listener.onPresenceUpdated((Boolean) data[0]);
            }

            if (event.getEvent() == SettingsEvent.PRESENCE_UPDATE_ERROR.getEvent()) {
                listener.onPresenceUpdateError((Boolean) data[0]);
            }

            if (event.getEvent() == SettingsEvent.SETTINGS_STATE.getEvent()) {
                listener.onSettingsReceived((SettingsState) data[0]);
            }

            if (event.getEvent() == SettingsEvent.JOB_TITLE_UPDATED.getEvent()) {
                listener.onJobTitleUpdated((String) data[0]);
            }

            if (event.getEvent() == SettingsEvent.JOB_TITLE_UPDATE_ERROR.getEvent()) {
                listener.onJobTitleUpdateError((String) data[0]);
            }

            if (event.getEvent() == SettingsEvent.MSUB_UPDATED.getEvent()) {
                listener.onMSubChanged();
            }

            if (event.getEvent() == SettingsEvent.AVATAR_UPDATED.getEvent()) {
                listener.onAvatarUpdated((String) data[0]);
            }
        }
    }

    /**
     * Handler for each "settings_diff" envelope. msub and avatar changes are consumed
     * synchronously by handleDiffMessage, and every other diff is applied to settings state
     * fetched asynchronously from SettingsStateProvider.
     */
    private final IMessageCallback mSettingsDiff = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(tag, "ON_SETTINGS_DIFF called with: envelope = [" + envelope + "]");
            // The early return keeps a diff that was already applied to storage from also going
            // through the generic state path.
            if (handleDiffMessage(envelope)) return;
            SettingsStateProvider.INSTANCE.getSettings(new SettingsStateProviderCallback() {
                @Override
                public void onSuccess(SettingsState state) {
                    try {
                        // The payload is turned back into a JSON string and parsed by Gson.
                        // Malformed JSON raises JsonSyntaxException, which the catch below logs,
                        // and the diff is then dropped.
                        final SettingsDiffOperation diffOperation = gson.fromJson(
                                envelope.getPayload().toString(),
                                SettingsDiffOperation.class
                        );
                        // The operation changes the fetched state in place and reports whether it
                        // applied; the state is saved only when it did.
                        boolean successful = SettingsMapper.MAP.performSettingsDiffOperation(diffOperation, state);
                        if (successful) {
                            // Listeners are notified only once the provider confirms the save, and
                            // they receive the state the provider hands back.
                            SettingsStateProvider.INSTANCE.updateSettings(state, new SettingsStateProviderCallback() {
                                @Override
                                public void onSuccess(SettingsState state) {
                                    notifyObservers(SettingsEvent.SETTINGS_STATE, state);
                                    notifyInternalObservers(SettingsEvent.SETTINGS_STATE, state);
                                }

                                @Override
                                public void onError() {
                                    // A failed save throws IllegalStateException from inside the
                                    // provider callback instead of notifying anyone.
                                    throw new IllegalStateException("Failed to update settings state");
                                }
                            });
                        } else {
                            Log.w(tag, "Diff operation unsuccessful");
                        }
                    } catch (JsonSyntaxException e) {
                        // Objects.requireNonNull turns an exception that has no message into a
                        // NullPointerException here instead of a log line.
                        Log.i(tag, Objects.requireNonNull(e.getMessage()));
                    }
                }


                // If the current settings cannot be fetched, the diff is dropped with nothing
                // logged or sent to listeners.
                @Override
                public void onError() {
                }
            });
        }
    };

    /**
     * Builds a new map on each call that maps incoming event names to handlers; "settings_diff" is
     * the only entry.
     */
    Map<String, IMessageCallback> getListenerMap() {
        Map<String, IMessageCallback> map = new HashMap<>();
        map.put("settings_diff", mSettingsDiff);
        return map;
    }

    private boolean handleDiffMessage(Envelope envelope) {
        // The payload must be a JSON object, or getAsJsonObject throws. Keys are checked in the
        // order added, updated, removed. The first array element decides the kind, e.g.
        // {"updated":[{"path":["msubs_umc","main","strategy"],"value":"x"}]} is an msub update.
        JsonObject jsonObject = JsonParser.parseString(envelope.getPayload().toString()).getAsJsonObject();

        // Once "added" is present, this branch returns whichever way it goes, so "updated" or
        // "removed" in the same payload are not examined here. A non-msub add returns false and
        // takes the generic diff path.
        if (jsonObject.has("added")) {
            // get(0) needs at least one element; an empty "added" array throws.
            JsonObject added = jsonObject.getAsJsonArray("added").get(0).getAsJsonObject();

            if (isMSubData(added)) {
                addMSub(added);
                notifyObservers(SettingsEvent.MSUB_UPDATED);
                notifyInternalObservers(SettingsEvent.MSUB_UPDATED);
                return true;
            }

            return false;
        }

        if (jsonObject.has("updated")) {
            JsonObject updated = jsonObject.getAsJsonArray("updated").get(0).getAsJsonObject();
            if (isMSubData(updated)) {
                // The whole "updated" array is passed on because each changed link field arrives
                // as its own entry.
                updateMSub(jsonObject.getAsJsonArray("updated"));
                notifyObservers(SettingsEvent.MSUB_UPDATED);
                notifyInternalObservers(SettingsEvent.MSUB_UPDATED);
                return true;
            }

            // For avatar updates, the first entry that has a non-null "value" wins. It is stored
            // as SettingsState.AVATAR through the synchronous getSettings, saved with no callback,
            // and sent to both listener lists. If no entry has a value, control falls through to
            // the "removed" check.
            if (isAvatarData(updated)) {
                JsonArray updatedArray = jsonObject.getAsJsonArray("updated");
                for (int i = 0; i < updatedArray.size(); i++) {
                    JsonObject update = updatedArray.get(i).getAsJsonObject();
                    if (update != null && update.get("value") != null) {
                        SettingsState settings = SettingsStateProvider.INSTANCE.getSettings();
                        settings.setValue(SettingsState.AVATAR, update.get("value").getAsString());
                        SettingsStateProvider.INSTANCE.updateSettings(settings, null);
                        Log.d(tag, update.get("value").getAsString());
                        notifyObservers(SettingsEvent.AVATAR_UPDATED, update.get("value").getAsString());
                        notifyInternalObservers(SettingsEvent.AVATAR_UPDATED, update.get("value").getAsString());
                        return true;
                    }
                }

            }
        }

        if (jsonObject.has("removed")) {
            // Each element of "removed" is itself a path array, e.g.
            // {"removed":[["msubs_umc","main"]]}. Only a first path starting with "msubs_umc" is
            // handled here, and every other removal returns false.
            JsonArray removed = jsonObject.getAsJsonArray("removed").get(0).getAsJsonArray();
            if (!removed.isEmpty()) {
                if (removed.get(0).getAsString().equals("msubs_umc")) {
                    // removeMSub notifies listeners itself, whereas for add and update the
                    // notification is sent above, after the helper returns.
                    removeMSub();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The entry must carry a "path" array. An empty path counts as not msub data, and otherwise
     * the first segment must be exactly "msubs_umc".
     */
    private boolean isMSubData(JsonObject messageObject) {
        JsonArray path = messageObject.getAsJsonArray("path");
        if (!path.isEmpty()) {
            return path.get(0).getAsString().equals("msubs_umc");
        }
        return false;
    }

    /**
     * Same test as isMSubData but for a first path segment of "avatar".
     */
    private boolean isAvatarData(JsonObject messageObject) {
        JsonArray path = messageObject.getAsJsonArray("path");
        if (!path.isEmpty()) {
            return path.get(0).getAsString().equals("avatar");
        }
        return false;
    }

    /**
     * Replaces every stored link with this single new one and keeps the rest of the stored
     * response. With no response stored yet, a new one holding just this link is stored.
     */
    private void addMSub(JsonObject message) {
        // The stored response is read from encrypted storage, defaulting to "", and parsed. A null
        // result sends control to the branch that creates a new response below.
        String storedLink = DataStoreManager.getEncryptedStringSync(SipInstallationManager.KEY_SUB_LINK, "");
        MSubResponse mSubResponse = UmcInstallationMapper.mapMSubLink(storedLink);

        JsonObject value = message.getAsJsonObject("value");
        // The path is expected as ["msubs_umc", linkName, ...], and the value object must hold
        // string fields name, strategy and umc_channel. For example path ["msubs_umc","main"] with
        // value {"name":"m1","strategy":"s","umc_channel":"c"} stores links {"main": Link(m1, s,
        // c)}.
        String linkName = message.getAsJsonArray("path").get(1).getAsString();
        String msub = value.get("name").getAsString();
        String strategy = value.get("strategy").getAsString();
        String umc_channel = value.get("umc_channel").getAsString();

        MSubResponse.Link link = new MSubResponse.Link(msub, strategy, umc_channel);
        Map<String, MSubResponse.Link> linkMap = new HashMap<>();
        linkMap.put(linkName, link);

        if (mSubResponse != null) {
            mSubResponse.getResponse().setLinks(linkMap);
        } else {
            mSubResponse = new MSubResponse(new MSubResponse.Response(linkMap, null), null);
        }

        // Jackson writes the whole response back as JSON. If serialisation fails, the JSON stays
        // null and the stored value is left untouched.
        ObjectMapper mapper = new ObjectMapper();
        String mSubResponseJson = null;
        try {
            mSubResponseJson = mapper.writeValueAsString(mSubResponse);
        } catch (JsonProcessingException e) {
            Log.e(tag, Objects.requireNonNull(e.getMessage()));
        }

        if (mSubResponseJson != null) {
            DataStoreManager.putEncryptedStringSync(SipInstallationManager.KEY_SUB_LINK, mSubResponseJson);
        }
    }

    private void updateMSub(JsonArray updated) {
        String storedLink = DataStoreManager.getEncryptedStringSync(SipInstallationManager.KEY_SUB_LINK, "");
        // The first entry of the stored links map is treated as the link to change. In the
        // single-entry maps that addMSub and this method write, that entry is the only link.
        MSubResponse mSubResponse = UmcInstallationMapper.mapMSubLink(storedLink);

        MSubResponse.Link oldLink = null;
        String oldLinkName = null;

        if (mSubResponse != null) {
            if (mSubResponse.getResponse().getLinks().entrySet().stream().findFirst().isPresent()) {
                oldLink = mSubResponse.getResponse().getLinks().entrySet().stream().findFirst().get().getValue();
            }
            if (mSubResponse.getResponse().getLinks().keySet().stream().findFirst().isPresent()) {
                oldLinkName = mSubResponse.getResponse().getLinks().keySet().stream().findFirst().get();
            }
        }

        // With no stored response or no link, nothing is written, although handleDiffMessage still
        // sends MSUB_UPDATED afterwards.
        if (oldLink != null && oldLinkName != null) {
            String msubName = oldLink.getName();
            String strategy = oldLink.getStrategy();
            String umcChannel = oldLink.getUmc_channel();

            for (int i = 0; i < updated.size(); i++) {
                JsonObject jsonObject = updated.get(i).getAsJsonObject();
                JsonArray path = jsonObject.getAsJsonArray("path");
                // The last path segment names the field. For example
                // ["msubs_umc","main","strategy"] with value "rr" replaces only the strategy and
                // keeps the stored name and umc_channel. Unrecognised field names are ignored, and
                // "value" must be a primitive for getAsString.
                String param = path.get(path.size() - 1).getAsString();
                String value = jsonObject.get("value").getAsString();

                switch (param) {
                    case "name":
                        msubName = value;
                        break;
                    case "strategy":
                        strategy = value;
                        break;
                    case "umc_channel":
                        umcChannel = value;
                        break;
                }
            }

            MSubResponse.Link link = new MSubResponse.Link(msubName, strategy, umcChannel);
            Map<String, MSubResponse.Link> linkMap = new HashMap<>();
            // The rebuilt link is stored under the old key, so an update can change a link's
            // fields but never its name in the map.
            linkMap.put(oldLinkName, link);
            mSubResponse.getResponse().setLinks(linkMap);
            ObjectMapper mapper = new ObjectMapper();
            String mSubResponseJson = null;
            try {
                mSubResponseJson = mapper.writeValueAsString(mSubResponse);
            } catch (JsonProcessingException e) {
                Log.e(tag, Objects.requireNonNull(e.getMessage()));
            }

            if (mSubResponseJson != null) {
                DataStoreManager.putEncryptedStringSync(SipInstallationManager.KEY_SUB_LINK, mSubResponseJson);
            }
        }
    }

    private void removeMSub() {
        String storedLink = DataStoreManager.getEncryptedStringSync(SipInstallationManager.KEY_SUB_LINK, "");
        MSubResponse mSubResponse = UmcInstallationMapper.mapMSubLink(storedLink);

        // Removal replaces the links with an empty map and keeps the rest of the stored response.
        Map<String, MSubResponse.Link> linkMap = new HashMap<>();

        if (mSubResponse != null) {
            mSubResponse.getResponse().setLinks(linkMap);
        }

        ObjectMapper mapper = new ObjectMapper();
        String mSubResponseJson = null;
        try {
            // With nothing stored, mSubResponse is null, and Jackson serialises it as the text
            // null, which is then stored and still announced to listeners.
            mSubResponseJson = mapper.writeValueAsString(mSubResponse);
        } catch (JsonProcessingException e) {
            Log.e(tag, Objects.requireNonNull(e.getMessage()));
        }

        if (mSubResponseJson != null) {
            DataStoreManager.putEncryptedStringSync(SipInstallationManager.KEY_SUB_LINK, mSubResponseJson);
            // Listeners are notified only after a successful write, and unlike add and update,
            // this happens inside the helper.
            notifyObservers(SettingsEvent.MSUB_UPDATED);
            notifyInternalObservers(SettingsEvent.MSUB_UPDATED);
        }
    }
}
