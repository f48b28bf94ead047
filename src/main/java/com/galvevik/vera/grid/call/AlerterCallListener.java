/*
 * Callback interface with one method, which receives a GridError.
 */
package com.galvevik.vera.grid.call;

import com.galvevik.vera.grid.error.GridError;

public interface AlerterCallListener {
    void onError(GridError gridError);
}
