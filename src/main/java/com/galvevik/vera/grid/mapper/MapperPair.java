package com.galvevik.vera.grid.mapper;

/**
 * A key and its string value, as flattened from a JSON tree.
 */
public class MapperPair {

    private String key;
    private String value;

    public MapperPair(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
