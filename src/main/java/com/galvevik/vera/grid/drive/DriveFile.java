/*
 * Keeps a drive file's attributes in one string map read by fixed keys, and persists it:
 * instantiate stores that map in a GridEntityDTO under "fields" and populateWithData takes it back
 * from there.
 */
package com.galvevik.vera.grid.drive;

import com.galvevik.vera.grid.database.GridEntityDTO;
import com.galvevik.vera.grid.database.PersistableModel;

import java.util.HashMap;
import java.util.Map;

public final class DriveFile extends PersistableModel {

    public static final String FILES_DB_NAME = "files";

    public static final String FILE_FIELDS = "fields";
    public static final String FILE_ID = "file_id";
    public static final String NAME = "name";
    public static final String SIZE = "size";
    public static final String TYPE = "type";

    private Map<String, String> fields;

    public DriveFile() {
        fields = new HashMap<>();
    }

    /**
     * Returns the live map, not a copy, so edits made through it show up in later getters and in
     * instantiate.
     */
    public Map<String, String> getFields() {
        return fields;
    }

    public String getType() {
        return fields.get(TYPE);
    }

    public String getSize() {
        return fields.get(SIZE);
    }

    @Override
    public String getName() {
        return fields.get(NAME);
    }

    public String getFileId() {
        return fields.get(FILE_ID);
    }

    @Override
    public GridEntityDTO instantiate() {
        GridEntityDTO data = super.instantiate();
        data.putDataStringMap(FILE_FIELDS, fields);

        return data;
    }

    @Override
    public DriveFile populateWithData(GridEntityDTO data) {
        super.populateWithData(data);

        // The map is swapped rather than merged, so earlier keys absent from the DTO are lost.
        fields = data.getDataStringMap(FILE_FIELDS);

        return this;
    }

    @Override
    public String getIdentifier() {
        return FILES_DB_NAME;
    }
}
