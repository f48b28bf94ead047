package com.galvevik.vera.grid.common;

/**
 * Contract for object callback registrations.
 *
 * @param <T> the type of callback to be registered
 */
public interface Registration<T> {
    /**
     * Adds the object to containers list.
     *
     * @param object the object to register
     */
    void register(T object);

    /**
     * Removes the object from containers list.
     *
     * @param object the object to deregister
     */
    void unregister(T object);

    /**
     * Checks is specified object registered to the container.
     *
     * @param object the object to check
     *
     * @return true if object registration found, false on any other.
     */
    boolean isRegistered(T object);
}
