package com.galvevik.vera.grid.common;

/**
 * Represents the contract for validating the specified object.
 *
 */
public interface Validation<T> {
    /**
     * Validates the object on specified constraints.
     *
     * @param object the object to validate
     *
     * @return true if specified object has passed the validation, false on any other
     */
    boolean validate(T object);
}
