/*
 * Lets a component receive an Android Context and release it later.
 */
package com.galvevik.vera.grid;

import android.content.Context;

public interface ContextLifecycle {

    void onContextCreate(Context context);
    void onContextDestroy();
}
