package com.galvevik.vera.grid.common.callback;

/**
 * Contract for operation performed on specified object.
 *
 * @param <T> the type of object for operation to be performed
 */
public interface CallbackOperation<T> {
    /**
     * Perform specific operation on specified object.
     *
     * @param target the target to perform operation on
     */
    void perform(T target);
}
