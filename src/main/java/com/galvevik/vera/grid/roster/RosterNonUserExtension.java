/*
 * Holds a roster entry that is not a user, such as a group, queue or voicemail box, as a string
 * map of persisted fields plus a separate map of temporary values. Only the fields map is written
 * into the GridEntityDTO by instantiate and read back by populateWithData; the temporary map stays
 * in memory. All of the type checks read the extension_type field. getName returns a localized
 * label for the two voicemail types and otherwise falls back to the display name.
 */
package com.galvevik.vera.grid.roster;

import com.galvevik.vera.grid.R;
import com.galvevik.vera.grid.application.GridApplication;
import com.galvevik.vera.grid.database.GridEntityDTO;
import com.galvevik.vera.grid.database.PersistableModel;
import com.galvevik.vera.grid.helper.UriHelper;
import com.galvevik.vera.grid.mapper.MapperPair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RosterNonUserExtension extends PersistableModel {
    public static final String ROSTER_NON_USER_EXTENSION_DB_NAME = "roster_non_user_extension_db";
    public static final String ROSTER_NON_USER_EXTENSION_FIELDS = "roster_non_user_extension_fields";
    public static final String EXTENSION = "extension";

    // Extension fields
    public static final String ROSTER_TYPE = "roster_type";
    public static final String DISPLAY_NAME = "displayname";
    public static final String EXTENSION_ID = "extension_id";
    public static final String EXTENSION_TYPE = "extension_type";
    public static final String EXTENSION_TYPE_GROUP = "Group";
    public static final String EXTENSION_TYPE_QUEUE = "Queue";
    public static final String EXTENSION_TYPE_PERSONAL_VOICEMAIL = "User_voicemail_management";
    public static final String EXTENSION_TYPE_GROUP_VOICEMAIL = "Voicemail_management";


    /**
     * isHiddenExtension lower-cases the stored extension_type before the lookup, so entries here
     * must be lower case. For example, a stored "System" or "SYSTEM" still matches "system".
     */
    public static final List<String> HIDDEN_SYSTEM_EXTENSIONS_LIST = List.of(
            "call_pickup",
            "device_switch",
            "extension_configure_external_forwards",
            "helpdesk",
            "listen_in",
            "parking_retrieve",
            "phone_change_pincode",
            "phone_login",
            "phone_login_status",
            "phone_logout",
            "queue_join",
            "queue_leave",
            "record_audio",
            "timeplan_update",
            "user_voicemail_management_pstn",
            "system"
    );

    /**
     * This field is not final because populateWithData replaces the whole map. A map obtained
     * earlier from getFields is then no longer the one this model uses.
     */
    private Map<String, String> fields;
    /**
     * This map is final and is never written by instantiate, so its values are never carried in
     * the DTO.
     */
    private final Map<String, String> tmpFields;

    {
        fields = new HashMap<>();
        tmpFields = new HashMap<>();
    }

    /**
     * Returns the live map, so writes through it change what instantiate persists.
     */
    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, String> getTmpFields() {
        return tmpFields;
    }

    public String getFieldValue(String key) {
        return fields.get(key);
    }

    public String getTmpFieldValue(String key) {
        return tmpFields.get(key);
    }

    public void setValue(String key, String value) {
        fields.put(key, value);
    }

    public void setTmpValue(String key, String value) {
        tmpFields.put(key, value);
    }

    public void clearValue(String key) {
        fields.remove(key);
    }

    public void clearTmpValue(String key) {
        tmpFields.remove(key);
    }

    public void setValue(MapperPair pair) {
        fields.put(pair.getKey(), pair.getValue());
    }


    @Override
    public GridEntityDTO instantiate() {
        GridEntityDTO dto = super.instantiate();
        // Only fields is written here; tmpFields is left out of the DTO.
        dto.putDataStringMap(ROSTER_NON_USER_EXTENSION_FIELDS, fields);
        return dto;
    }

    @Override
    public PersistableModel populateWithData(GridEntityDTO instantiated) {
        super.populateWithData(instantiated);
        // The map read from the DTO replaces the current one, so values set earlier with setValue
        // are discarded unless the DTO carries them.
        fields = instantiated.getDataStringMap(ROSTER_NON_USER_EXTENSION_FIELDS);
        return this;
    }

    @Override
    public String getName() {
        // Group voicemail is checked before personal voicemail. Both checks ignore case, so a type
        // of "voicemail_management" still gets the group voicemail label.
        if (isGroupVoiceMail()) {
            return GridApplication.getColigoAppContext().getString(
                    R.string.group_voicemail);
        } else if (isPersonalVoiceMail()) {
            return GridApplication.getColigoAppContext().getString(
                    R.string.personal_voicemail);
        }
        // Returns an empty string rather than null when no display name is stored.
        return getFieldValue(DISPLAY_NAME) != null ? Objects.requireNonNull(getFieldValue(DISPLAY_NAME)) : "";
    }

    @Override
    public String getIdentifier() {
        return ROSTER_NON_USER_EXTENSION_DB_NAME;
    }

    public Boolean isGroup() {
        // This is an exact, case-sensitive compare, unlike the voicemail checks: "group" gives
        // false. A missing type also gives false.
        return Objects.equals(getFieldValue(EXTENSION_TYPE), EXTENSION_TYPE_GROUP);
    }

    public Boolean isQueue() {
        return Objects.equals(getFieldValue(EXTENSION_TYPE), EXTENSION_TYPE_QUEUE);
    }

    public Boolean isPersonalVoiceMail() {
        // equalsIgnoreCase returns false for a null argument, so a missing type is not treated as
        // personal voicemail.
        return EXTENSION_TYPE_PERSONAL_VOICEMAIL.equalsIgnoreCase(getFieldValue(EXTENSION_TYPE));
    }

    public Boolean isHiddenExtension() {
        // The null check guards the toLowerCase call; when no type is stored the result is false.
        return getFieldValue(EXTENSION_TYPE) == null ? false : HIDDEN_SYSTEM_EXTENSIONS_LIST.contains(Objects.requireNonNull(getFieldValue(EXTENSION_TYPE)).toLowerCase());
    }

    public Boolean isShomiExtension() {
        return Objects.equals(getFieldValue(EXTENSION_TYPE), "Shomi");
    }

    public Boolean isGroupVoiceMail() {
        return EXTENSION_TYPE_GROUP_VOICEMAIL.equalsIgnoreCase(getFieldValue(EXTENSION_TYPE));
    }

    /**
     * The number is taken out of the stored extension value by UriHelper.
     */
    public String getExtension() {
        return UriHelper.parseNumberFromUri(getFieldValue(EXTENSION));
    }

    @Override
    public String toString() {
        return "RosterNonUserExtension{" +
                "fields=" + fields +
                ", tmpFields=" + tmpFields +
                '}';
    }
}
