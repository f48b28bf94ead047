/*
 * Holds one row of grid_entity_dto: a uuid primary key, an entity label indexed for lookup, and 21
 * keyed maps of scalars, lists and nested maps. A Persistable creates the row through the public
 * constructor, which copies its uuid and identifier, then fills data through the put helpers or
 * setters. Room uses the no-argument constructor and the setters when it reads rows back. Every
 * map starts as an empty LinkedHashMap, so the put helpers work on a fresh object and iteration
 * keeps insertion order.
 */
package com.galvevik.vera.grid.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@Entity(
    tableName = "grid_entity_dto",
    primaryKeys = { "uuid" },
    indices = {
        @Index(value = "entity")
    }
)
public final class GridEntityDTO {

    private static final String tag = "GridEntityDTO";

    @ColumnInfo()
    @NonNull
    private String uuid;

    @ColumnInfo()
    @NonNull
    private String entity;

    @ColumnInfo()
    private Map<String, String> longs = new LinkedHashMap<>();

    @ColumnInfo()
    private Map<String, String> bytes = new LinkedHashMap<>();

    @ColumnInfo()
    private Map<String, String> floats = new LinkedHashMap<>();

    @ColumnInfo()
    private Map<String, String> doubles = new LinkedHashMap<>();

    @ColumnInfo()
    private Map<String, String> strings = new LinkedHashMap<>();

    @ColumnInfo()
    private Map<String, String> booleans = new LinkedHashMap<>();

    @ColumnInfo()
    private Map<String, Integer> integers = new LinkedHashMap<>();

    @ColumnInfo()
    @Nullable
    private Map<String, List<String>> longLists = new LinkedHashMap<>();

    @ColumnInfo()
    @Nullable
    private Map<String, List<String>> byteLists = new LinkedHashMap<>();

    @ColumnInfo()
    @Nullable
    private Map<String, List<String>> floatLists = new LinkedHashMap<>();

    @ColumnInfo()
    @Nullable
    private Map<String, List<String>> doubleLists = new LinkedHashMap<>();

    @ColumnInfo()
    @Nullable
    private Map<String, List<String>> stringLists = new LinkedHashMap<>();

    @ColumnInfo()
    @Nullable
    private Map<String, List<String>> integerLists = new LinkedHashMap<>();

    @ColumnInfo()
    @Nullable
    private Map<String, List<String>> booleanLists = new LinkedHashMap<>();

    @ColumnInfo()
    @Nullable
    private Map<String, Map<String, String>> longMaps = new LinkedHashMap<>();

    @ColumnInfo()
    @Nullable
    private Map<String, Map<String, String>> byteMaps = new LinkedHashMap<>();

    @ColumnInfo()
    @Nullable
    private Map<String, Map<String, String>> floatMaps = new LinkedHashMap<>();

    @ColumnInfo()
    @Nullable
    private Map<String, Map<String, String>> stringMaps = new LinkedHashMap<>();

    @ColumnInfo()
    @Nullable
    private Map<String, Map<String, String>> doubleMaps = new LinkedHashMap<>();

    @ColumnInfo()
    @Nullable
    private Map<String, Map<String, String>> integerMaps = new LinkedHashMap<>();

    @ColumnInfo()
    @Nullable
    private Map<String, Map<String, String>> booleanMaps = new LinkedHashMap<>();



    // Starts both NonNull fields as empty strings, so they are not null before Room or the setters
    // fill them.
    GridEntityDTO() {
        this.uuid = "";
        this.entity = "";
    }

    // Copies only the two identifying values. Every data map starts empty, and the caller must
    // fill it before the DTO is stored.
    public GridEntityDTO(final Persistable<?> persistable) {
        this.uuid = persistable.getUuid();
        this.entity = persistable.getIdentifier();
    }

    // Returns an empty string, never null, when the key is missing or maps to null. For example,
    // with strings = {"a": "x"}, key "a" gives "x" and key "b" gives "". The other getData methods
    // return null in that case.
    public String getDataString(final String key) {
        final var result = strings.get(key);
        if (result != null) {
            return result;
        }
        return "";
    }

    // Replaces any earlier value under the same key without changing that key's place in iteration
    // order.
    public void putDataString(final String key, final String string) {
        strings.put(key, string);
    }

    // A null value is accepted and stored. getDataInteger later returns null for it, just as it
    // does for a missing key.
    public void putDataInt(final String key, final Integer value) {
        integers.put(key, value);
    }

    // Writes into stringLists directly, so it throws NullPointerException if that map has been set
    // to null.
    public void putDataStringList(final String key, final List<String> list) {
        stringLists.put(key, list);
    }

    public void putDataStringMap(final String key, final Map<String, String> map) {
        stringMaps.put(key, map);
    }


    // Returns null both for a missing key and for a key stored with a null value. The two cases
    // cannot be told apart here.
    public Integer getDataInteger(final String key) {
        return integers.get(key);
    }

    // Dereferences stringLists directly, so it throws NullPointerException if that map has been
    // set to null.
    public List<String> getDataStringList(final String key) {
        return stringLists.get(key);
    }

    public Map<String, String> getDataStringMap(final String key) {
        return stringMaps.get(key);
    }

    @Nullable
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }


    @NonNull
    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    // Getters return the live field maps, not copies, so changes made through them affect what is
    // stored on the next upsert or update.
    public Map<String, String> getLongs() {
        return longs;
    }

    public Map<String, String> getBytes() {
        return bytes;
    }

    public Map<String, String> getFloats() {
        return floats;
    }

    public Map<String, String> getDoubles() {
        return doubles;
    }

    public Map<String, String> getStrings() {
        return strings;
    }

    public Map<String, Integer> getIntegers() {
        return integers;
    }

    public Map<String, String> getBooleans() {
        return booleans;
    }

    @Nullable
    public Map<String, List<String>> getByteLists() {
        return byteLists;
    }

    @Nullable
    public Map<String, List<String>> getLongLists() {
        return longLists;
    }
    @Nullable
    public Map<String, List<String>> getFloatLists() {
        return floatLists;
    }

    @Nullable
    public Map<String, List<String>> getDoubleLists() {
        return doubleLists;
    }

    @Nullable
    public Map<String, List<String>> getStringLists() {
        return stringLists;
    }

    @Nullable
    public Map<String, List<String>> getIntegerLists() {
        return integerLists;
    }

    @Nullable
    public Map<String, List<String>> getBooleanLists() {
        return booleanLists;
    }

    @Nullable
    public Map<String, Map<String, String>> getByteMaps() {
        return byteMaps;
    }

    @Nullable
    public Map<String, Map<String, String>> getLongMaps() {
        return longMaps;
    }

    @Nullable
    public Map<String, Map<String, String>> getFloatMaps() {
        return floatMaps;
    }

    @Nullable
    public Map<String, Map<String, String>> getDoubleMaps() {
        return doubleMaps;
    }

    @Nullable
    public Map<String, Map<String, String>> getStringMaps() {
        return stringMaps;
    }

    @Nullable
    public Map<String, Map<String, String>> getIntegerMaps() {
        return integerMaps;
    }

    @Nullable
    public Map<String, Map<String, String>> getBooleanMaps() {
        return booleanMaps;
    }

    // Setters keep the caller's map itself, so later changes the caller makes to that map show up
    // in this DTO.
    public void setLongs(Map<String, String> longs) {
        this.longs = longs;
    }

    public void setBytes(Map<String, String> bytes) {
        this.bytes = bytes;
    }

    public void setFloats(Map<String, String> floats) {
        this.floats = floats;
    }

    public void setDoubles(Map<String, String> doubles) {
        this.doubles = doubles;
    }

    public void setStrings(Map<String, String> strings) {
        this.strings = strings;
    }

    public void setIntegers(Map<String, Integer> integers) {
        this.integers = integers;
    }

    public void setBooleans(Map<String, String> booleans) {
        this.booleans = booleans;
    }

    public void setByteLists(Map<String, List<String>> byteLists) {
        this.byteLists = byteLists;
    }

    public void setLongLists(Map<String, List<String>> longLists) {
        this.longLists = longLists;
    }

    public void setFloatLists(Map<String, List<String>> floatLists) {
        this.floatLists = floatLists;
    }

    public void setDoubleLists(Map<String, List<String>> doubleLists) {
        this.doubleLists = doubleLists;
    }

    public void setStringLists(Map<String, List<String>> stringLists) {
        this.stringLists = stringLists;
    }

    public void setIntegerLists(Map<String, List<String>> integerLists) {
        this.integerLists = integerLists;
    }

    public void setBooleanLists(Map<String, List<String>> booleanLists) {
        this.booleanLists = booleanLists;
    }

    public void setByteMaps(Map<String, Map<String, String>> byteMaps) {
        this.byteMaps = byteMaps;
    }

    public void setLongMaps(Map<String, Map<String, String>> longMaps) {
        this.longMaps = longMaps;
    }

    public void setFloatMaps(Map<String, Map<String, String>> floatMaps) {
        this.floatMaps = floatMaps;
    }

    public void setDoubleMaps(Map<String, Map<String, String>> doubleMaps) {
        this.doubleMaps = doubleMaps;
    }

    public void setStringMaps(Map<String, Map<String, String>> stringMaps) {
        this.stringMaps = stringMaps;
    }

    public void setIntegerMaps(Map<String, Map<String, String>> integerMaps) {
        this.integerMaps = integerMaps;
    }

    public void setBooleanMaps(Map<String, Map<String, String>> booleanMaps) {
        this.booleanMaps = booleanMaps;
    }


    // Fills 4 random bytes and decodes them as UTF-8. Byte sequences that are not valid UTF-8
    // become the replacement character, so the result may be up to four characters long and cannot
    // be turned back into the bytes.
    private static String randomString() {
        byte[] bytes = new byte[4];
        Random random = new Random();
        random.nextBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
