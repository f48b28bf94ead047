/*
 * Outcome callback: success without data, or failure carrying a GridError.
 */
package com.galvevik.vera.grid.base;

import com.galvevik.vera.grid.error.GridError;

public interface PushCallback {

    void onSuccess();

    void onError(GridError error);
}
