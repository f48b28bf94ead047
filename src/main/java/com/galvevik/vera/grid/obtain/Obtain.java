/*
 * Asynchronous source that hands its results to a callback as a list.
 */
package com.galvevik.vera.grid.obtain;

public interface Obtain<T> {
    void obtain(ObtainCallback<T> callback);
}
