/*
 * Holds a roster group as a string map that instantiate writes into a GridEntityDTO under
 * ROSTER_GROUP_FIELDS and populateWithData reads back from it, so both must use the same key.
 * Equality and hashing look only at the group_id entry, so groups are matched by id whatever their
 * other fields hold.
 */
package com.galvevik.vera.grid.roster;

import com.galvevik.vera.grid.database.GridEntityDTO;
import com.galvevik.vera.grid.database.PersistableModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A roster group. Every value, including ID, ORDER and NAME, is stored as a string in one map.
 */
public class RosterGroup extends PersistableModel {
    /**
     * These keys are also the JSON names that RosterGroupDiffOperationAddValue maps.
     */
    public static final String ID = "group_id";
    public static final String NAME = "name";
    public static final String ORDER = "order";
    public static final String TYPE = "type";
    public static final String OWNER_ID = "owner_id";

    // Database storage format model
    public static final String ROSTER_GROUP_DB_NAME = "roster_group_db";
    public static final String ROSTER_GROUP_FIELDS = "roster_group_fields";

    private Map<String, String> fields = new HashMap<>();

    @Override
    public GridEntityDTO instantiate() {
        GridEntityDTO ret = super.instantiate();
        ret.putDataStringMap(ROSTER_GROUP_FIELDS, fields);
        return ret;
    }

    @Override
    public RosterGroup populateWithData(GridEntityDTO data) {
        super.populateWithData(data);
        // Replaces the whole map, so values set before loading are dropped.
        fields = data.getDataStringMap(ROSTER_GROUP_FIELDS);
        return this;
    }

    @Override
    public String getName() {
        // Gives the storage name shared by all groups, not the NAME field.
        return getIdentifier();
    }

    @Override
    public String getIdentifier() {
        return ROSTER_GROUP_DB_NAME;
    }

    public Map<String, String> getFields() {
        // The live map: changes made through it change this group.
        return fields;
    }

    public String getFieldValue(String key) {
        return fields.get(key);
    }

    public void setValue(String key, String value) {
        fields.put(key, value);
    }

    public void clearValue(String key) {
        fields.remove(key);
    }

    /**
     * Groups are equal when their ids are.
     */
    @Override
    public boolean equals(Object obj) {
        // Two groups without an ID compare equal, since both values are null.
        if (obj == null || getClass() != obj.getClass()) return false;
        return Objects.equals(((RosterGroup) obj).getFieldValue(ID), getFieldValue(ID));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getFieldValue(ID));
    }

    @Override
    public String toString() {
        return "RosterGroup{fields=" + fields + '}';
    }
}
