/*
 * Holds one added item of a diff, either as a plain string in fieldAdded or as a parsed object in
 * objectAdded; DiffAddDeserializer sets one of them or neither.
 */
package com.galvevik.vera.grid;

public class DiffAddOperationValue<T> {

    public static final String OBJECT_ADDED = "objectAdded";

    private String fieldAdded;
    private T objectAdded;

    public String getFieldAdded() {
        return fieldAdded;
    }

    public void setFieldAdded(String fieldAdded) {
        this.fieldAdded = fieldAdded;
    }

    public T getObjectAdded() {
        return objectAdded;
    }

    public void setObjectAdded(T objectAdded) {
        this.objectAdded = objectAdded;
    }
}
