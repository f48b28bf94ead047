/*
 * Receives the list of items produced by an Obtain call.
 */
package com.galvevik.vera.grid.obtain;

import java.util.List;

public interface ObtainCallback<T> {
    void onData(List<T> stuff);
}
