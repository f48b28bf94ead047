package com.galvevik.vera.grid;

import java.util.List;

/**
 * One entry of a diff list: the path of keys it applies to and the value found there.
 */
public class DiffOperationData<T> {

    private List<String> path;
    private T value;

    public List<String> getPath() {
        return path;
    }

    public void setPath(List<String> path) {
        this.path = path;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
