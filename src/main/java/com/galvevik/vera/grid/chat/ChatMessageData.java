/*
 * Holds the message_data of one chat message and converts it to and from a flat string map keyed
 * by the JSON names. serialize writes each set string and all four numbers as decimal text, and
 * deserialize reads the same keys back, so a round trip keeps every value and unset strings come
 * back as null.
 */
package com.galvevik.vera.grid.chat;

import java.util.HashMap;
import java.util.Map;

/**
 * The message_data of a chat message: its text and, by message type, the file (image, audio,
 * video, file) or the location. Stored as a string map under the JSON key names.
 */
public class ChatMessageData {

    /**
     * Keys of the string map; serialize and deserialize both use these, so changing one renames
     * the key on both sides.
     */
    private static final String TEXT = "text";
    private static final String FILE_SERVICE_ID = "file_service_id";
    private static final String SIZE = "size";
    private static final String TYPE = "type";
    private static final String FILENAME = "filename";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ZOOM = "zoom";

    private String text;
    private String fileServiceId;
    /**
     * A zero size, latitude, longitude or zoom can't be told apart from an unset one, since these
     * primitives default to 0.
     */
    private long size;
    private String type;
    private String filename;
    private double latitude;
    private double longitude;
    private float zoom;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFileServiceId() {
        return fileServiceId;
    }

    public void setFileServiceId(String fileServiceId) {
        this.fileServiceId = fileServiceId;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * Null strings are left out; numbers are always written.
     */
    public Map<String, String> serialize() {
        // A new HashMap is built on each call, so callers may change the result without affecting
        // this object.
        Map<String, String> map = new HashMap<>();
        putIfSet(map, TEXT, text);
        putIfSet(map, FILE_SERVICE_ID, fileServiceId);
        putIfSet(map, TYPE, type);
        putIfSet(map, FILENAME, filename);
        // Numbers go in even when 0: size 0 is written as "0" and zoom 0 as "0.0", which
        // Long.parseLong and Float.parseFloat read back.
        map.put(SIZE, String.valueOf(size));
        map.put(LATITUDE, String.valueOf(latitude));
        map.put(LONGITUDE, String.valueOf(longitude));
        map.put(ZOOM, String.valueOf(zoom));
        return map;
    }

    /**
     * Reads a map written by serialize; a missing or unreadable number stays 0.
     */
    public static ChatMessageData deserialize(Map<String, String> map) {
        ChatMessageData data = new ChatMessageData();
        // An absent key gives null from map.get, which matches serialize leaving null strings out.
        data.setText(map.get(TEXT));
        data.setFileServiceId(map.get(FILE_SERVICE_ID));
        data.setType(map.get(TYPE));
        data.setFilename(map.get(FILENAME));
        try {
            // Each number is parsed only when its key is present, so a map without "size" leaves
            // size at 0; a present but unreadable value throws NumberFormatException, which is
            // caught below.
            if (map.get(SIZE) != null) data.setSize(Long.parseLong(map.get(SIZE)));
            if (map.get(LATITUDE) != null) data.setLatitude(Double.parseDouble(map.get(LATITUDE)));
            if (map.get(LONGITUDE) != null) data.setLongitude(Double.parseDouble(map.get(LONGITUDE)));
            if (map.get(ZOOM) != null) data.setZoom(Float.parseFloat(map.get(ZOOM)));
        } catch (NumberFormatException e) {
            // Numbers that can't be read keep their default.
        }
        return data;
    }

    /**
     * Skips null values so the map never holds a null entry.
     */
    private static void putIfSet(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
