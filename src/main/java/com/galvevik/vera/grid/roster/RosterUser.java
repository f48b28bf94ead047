/*
 * Models one roster user as a string map of fields, a temporary map, and a list of the group IDs
 * the user belongs to. instantiate writes fields and groups into a GridEntityDTO, and
 * populateWithData reads both back, replacing the current objects; the temporary map is never
 * written. equals and hashCode rest only on user_id, so instances that differ in presence or
 * groups are equal when their IDs match. RosterProvider.onDataUpdate sets the presence-change
 * temporary values and adds or removes the online group.
 */
package com.galvevik.vera.grid.roster;

import com.galvevik.vera.grid.database.GridEntityDTO;
import com.galvevik.vera.grid.database.PersistableModel;
import com.galvevik.vera.grid.helper.UriHelper;
import com.galvevik.vera.grid.mapper.MapperPair;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class RosterUser extends PersistableModel {
    public static final String ROSTER_USER_DB_NAME = "roster_user_db";
    public static final String ROSTER_USER_FIELDS = "roster_user_fields";
    public static final String ROSTER_USER_GROUPS = "roster_user_groups";

    // User fields
    public static final String ID = "user_id";
    public static final String PRESENCE_CODE = "presence_code";
    public static final String PRESENCE_SUB_STATUS = "presence_sub_status";
    public static final String CALL_ACTIVITY = "call_activity";
    public static final String PRESENCE_ACTIVITY = "presence_activity";
    public static final String EMAIL = "email";// mail@example.com
    public static final String COMPANY = "companyname"; // PhoneCompany
    public static final String DISPLAY_NAME = "displayname"; // Sip User
    public static final String IDENTITY = "identity";// identity - mail@example.com
    public static final String AVATAR = "avatar";
    public static final String EXTENSION = "extension"; // 1601
    public static final String JOB_TITLE = "job_title";// "Job title",
    public static final String PRESENCE_CHANGE = "presence_change";
    public static final String PRESENCE_MESSAGE = "presence_message";
    public static final String IS_USER_ADDED_TO_CHAT = "is_new";
    public static final String MEETING_CODE = "meeting_code";

    /**
     * These fields are not final because populateWithData replaces the fields map and the groups
     * list.
     */
    private Map<String, String> fields;
    private Map<String, String> tmpFields;
    /**
     * Group IDs are kept in insertion order. addGroup keeps them unique, but a list loaded by
     * populateWithData is taken as it is.
     */
    private List<String> groups;

    {
        fields = new HashMap<>();
        tmpFields = new HashMap<>();
        groups = new LinkedList<>();
    }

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

    public void setFieldValue(String key, String value) {
        fields.put(key, value);
    }

    public void setTmpFieldValue(String key, String value) {
        tmpFields.put(key, value);
    }

    public void clearFieldValue(String key) {
        fields.remove(key);
    }

    public void clearTmpFieldValue(String key) {
        tmpFields.remove(key);
    }

    public void setFieldValue(MapperPair pair) {
        fields.put(pair.getKey(), pair.getValue());
    }

    public List<String> getGroups() {
        return groups;
    }

    public void clearGroups() {
        groups.clear();
    }

    public void addGroup(String value) {
        // The contains check walks the list, so adding the same ID twice leaves a single entry.
        if (!groups.contains(value)) {
            groups.add(value);
        }
    }

    public void removeGroup(String value) {
        // Removes the first matching entry; an ID that is absent leaves the list unchanged.
        groups.remove(value);
    }

    @Override
    public GridEntityDTO instantiate() {
        GridEntityDTO dto = super.instantiate();
        dto.putDataStringMap(ROSTER_USER_FIELDS, fields);
        // Unlike RosterNonUserExtension, group membership is persisted alongside the fields.
        dto.putDataStringList(ROSTER_USER_GROUPS, groups);
        return dto;
    }

    @Override
    public RosterUser populateWithData(GridEntityDTO from) {
        super.populateWithData(from);
        fields = from.getDataStringMap(ROSTER_USER_FIELDS);
        groups = from.getDataStringList(ROSTER_USER_GROUPS);
        return this;
    }

    @Override
    public String getIdentifier() {
        return ROSTER_USER_DB_NAME;
    }

    @Override
    public String toString() {
        return "RosterUser{" +
                "fields=" + fields +
                ", groups=" + groups +
                '}';
    }

    public boolean isOnline() {
        // This compare is case-sensitive, so "Online" is not online here, while onDataUpdate
        // matches presence codes ignoring case.
        return "online".equals(getFieldValue(PRESENCE_CODE));
    }

    public String getPresence() {
        return getFieldValue(PRESENCE_CODE);
    }

    public String getPresenceSubStatus() {
        return getFieldValue(PRESENCE_SUB_STATUS);
    }

    public String getCallActivity() {
        return getFieldValue(CALL_ACTIVITY);
    }

    public String getPresenceActivity() {
        return getFieldValue(PRESENCE_ACTIVITY);
    }

    @Override
    public boolean equals(final Object obj) {
        // Comparing getClass() means a subclass instance never equals a plain RosterUser. Two
        // users that both lack an ID compare equal.
        if (obj == null || getClass() != obj.getClass()) return false;

        RosterUser candidate = (RosterUser) obj;
        return (Objects.equals(candidate.getFieldValue(ID), getFieldValue(ID)));
    }

    @Override
    public String getName() {
        // Returns an empty string rather than null when no display name is stored.
        return getFieldValue(DISPLAY_NAME) != null ? getFieldValue(DISPLAY_NAME) : "";
    }

    public String getExtension() {
        // The number is taken out of the stored extension value by UriHelper.
        return UriHelper.parseNumberFromUri(getFieldValue(EXTENSION));
    }

    public String getId() {
        return getFieldValue(ID);
    }

    @Override
    public int hashCode() {
        // Rests on the ID string, as equals does. A missing ID hashes to 0.
        return Objects.hashCode(getFieldValue(ID));
    }
}
