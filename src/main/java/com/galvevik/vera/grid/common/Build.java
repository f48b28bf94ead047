package com.galvevik.vera.grid.common;

/**
 * This interface defines contract for object builders. Implementations of this interface
 * will usually make it easier to construct complex object.
 *
 */
public interface Build<T> {
    /**
     * Builds the object based on implementation.
     *
     * @return the built object with it's properties
     */
    T build();
}
