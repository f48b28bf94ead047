/*
 * Holds the user's avatar link parts as a flat string map and converts that map to and from a
 * GridEntityDTO. Download parts are stored under keys prefixed "download." and upload parts under
 * "upload.", so both sets share one map. getUploadLink and getDownloadLink join those parts,
 * returning null when any part is missing or empty. Every instance reports AVATAR_DB_NAME as its
 * identifier and name.
 */
package com.galvevik.vera.grid.avatar;

import com.galvevik.vera.grid.database.GridEntityDTO;
import com.galvevik.vera.grid.database.PersistableModel;
import com.galvevik.vera.grid.mapper.MapperPair;

import java.util.HashMap;
import java.util.Map;

/**
 * Representation of the user's avatar. The fields correspond to the fields returned by
 * the avatars endpoint.
 *
 * Used to store data about the users avatar in a HashMap
 */
public final class Avatar extends PersistableModel {
    // Commonly used fields
    public static final String ADDRESS = "address";
    public static final String PATH = "path";
    public static final String PORT = "port";
    public static final String PROTOCOL = "protocol";

    // Fields are stored with the download.* or upload.* prefix
    public static final String DOWNLOAD_PREFIX = "download.";
    public static final String TOKEN = "token";
    public static final String UPLOAD_PREFIX = "upload.";

    /**
     * Key under which instantiate stores, and populateWithData reads back, the whole field map in
     * the DTO.
     */
    public static final String AVATAR_FIELDS = "avatar_fields";
    public static final String AVATAR_DB_NAME = "avatar_state_db";

    /**
     * Keys combine a prefix with a field name, e.g. DOWNLOAD_PREFIX + PORT gives "download.port".
     */
    private Map<String, String> fields = new HashMap<>();

    public Avatar() {
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter this avatar.
     */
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

    public void setValue(MapperPair mapper) {
        fields.put(mapper.getKey(), mapper.getValue());
    }

    public String getUploadLink() {

        String protocol = fields.get(UPLOAD_PREFIX + PROTOCOL);
        String address = fields.get(UPLOAD_PREFIX + ADDRESS);
        String port = fields.get(UPLOAD_PREFIX + PORT);
        String path = fields.get(UPLOAD_PREFIX + PATH);
        String token = fields.get(UPLOAD_PREFIX + TOKEN);

        // A missing key and an empty string both count as absent, so any single gap makes the
        // result null.
        if (isNullOrEmpty(protocol) || isNullOrEmpty(address) || isNullOrEmpty(port) ||
                isNullOrEmpty(path) || isNullOrEmpty(token)) {
            return null;
        }

        // Parts are joined with nothing inserted between them, e.g. "a", "b", "c", "d", "e" give
        // "abcde".
        return protocol + address + port + path + token;
    }

    /**
     * The link will be returned without the filename.
     * Which file to download has to be specified when requesting the file
     *
     * @return The download link
     */
    public String getDownloadLink() {

        String protocol = fields.get(DOWNLOAD_PREFIX + PROTOCOL);
        String address = fields.get(DOWNLOAD_PREFIX + ADDRESS);
        String port = fields.get(DOWNLOAD_PREFIX + PORT);
        String path = fields.get(DOWNLOAD_PREFIX + PATH);

        if (isNullOrEmpty(protocol) || isNullOrEmpty(address) || isNullOrEmpty(port) ||
                isNullOrEmpty(path)) {
            return null;
        }

        return protocol + address + port + path;
    }

    public String getAvatarDownloadLink(String fileName) {
        if (isNullOrEmpty(fileName)) {
            return null;
        }

        String link = getDownloadLink();
        if (isNullOrEmpty(link)) {
            return null;
        }

        // The file name is appended directly, e.g. link "x/" and "me.png" give "x/me.png".
        return link + fileName;
    }

    private boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    @Override
    public GridEntityDTO instantiate() {
        GridEntityDTO gridEntityDTO = super.instantiate();
        gridEntityDTO.putDataStringMap(AVATAR_FIELDS, fields);
        return gridEntityDTO;
    }

    @Override
    public Avatar populateWithData(GridEntityDTO dto) {
        super.populateWithData(dto);
        // Replaces the current map with the one read from the DTO, dropping any values set before.
        fields = dto.getDataStringMap(AVATAR_FIELDS);
        return this;
    }

    @Override
    public String getName() {
        return getIdentifier();
    }

    @Override
    public String getIdentifier() {
        return AVATAR_DB_NAME;
    }
}
