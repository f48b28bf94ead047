/*
 * Models a phonebook group as a string map of fields (id, order, name, type, user id) persisted
 * through the database entity DTO. instantiate writes the map under one key, and populateWithData
 * replaces it with what the DTO holds under that key. Unlike the contact, this class does not
 * override equals or hashCode, and it keeps no group list of its own.
 */
package com.galvevik.vera.grid.phonebook;

import com.galvevik.vera.grid.database.GridEntityDTO;
import com.galvevik.vera.grid.database.PersistableModel;
import com.galvevik.vera.grid.mapper.MapperPair;

import java.util.HashMap;
import java.util.Map;

public final class PhonebookGroup extends PersistableModel {
    public static final String ID = "group_id";
    public static final String ORDER = "order";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String USER_ID = "user_id";

    // Database storage format model
    public static final String PHONEBOOK_GROUP_DB_NAME = "phonebook_group_db";
    public static final String PHONEBOOK_GROUP_FIELDS = "phonebook_group_fields";

    /**
     * Replaced by populateWithData, so a map obtained earlier from getFields no longer reflects
     * the group after a load.
     */
    private Map<String, String> fields = new HashMap<>();

    @Override
    public GridEntityDTO instantiate() {
        GridEntityDTO ret = super.instantiate();
        ret.putDataStringMap(PHONEBOOK_GROUP_FIELDS, fields);
        return ret;
    }

    @Override
    public PhonebookGroup populateWithData(GridEntityDTO data) {
        super.populateWithData(data);
        fields = data.getDataStringMap(PHONEBOOK_GROUP_FIELDS);
        return this;
    }

    /**
     * Returns the storage identifier, not the group's name field; read the display name with
     * getValue(NAME).
     */
    @Override
    public String getName() {
        return getIdentifier();
    }

    @Override
    public String getIdentifier() {
        return PHONEBOOK_GROUP_DB_NAME;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public String getValue(String key) {
        return fields.get(key);
    }

    public void setValue(String key, String value) {
        fields.put(key, value);
    }

    public void clearValue(String key) {
        fields.remove(key);
    }

    public void setValue(MapperPair pair) {
        fields.put(pair.getKey(), pair.getValue());
    }
}
