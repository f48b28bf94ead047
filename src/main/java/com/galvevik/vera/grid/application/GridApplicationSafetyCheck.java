/*
 * Links a security check to the callback that wipes stored credentials on a compromised device and
 * broadcasts ACTION with EXTRA_SAFE. The callback is built once; each check call starts a new
 * SecurityCheck on the given executor.
 */
package com.galvevik.vera.grid.application;

import android.content.Context;

import com.galvevik.vera.grid.security.check.SecurityCheck;
import com.galvevik.vera.grid.security.check.SecurityCheckCallback;

import java.util.concurrent.Executor;

public class GridApplicationSafetyCheck {

    public static final String ACTION = "SAFETY_CHECKED";
    public static final String EXTRA_SAFE = "EXTRA_SAFE";

    private final Executor executor;

    private final Context ctx;

    private final SecurityCheckCallback checkCallback;

    public GridApplicationSafetyCheck(Context ctx, Executor executor) {
        this.ctx = ctx;
        this.executor = executor;
        checkCallback = new GridApplicationSafetyCheckCallback(ctx);
    }

    /**
     * Perform the check.
     */
    public synchronized void check() {
        new SecurityCheck(ctx, executor).checkSecurity(checkCallback);
    }
}
