package com.ixlalio.umc.statusreporter.capability;

import android.content.Context;

/**
 * Defines a capability for initializing or shutting down
 * a provider which may need a {@link Context}.
 */
public interface Lifecycle {

    /**
     * Initialize the module with a {@link Context}.
     *
     * @param context The provided {@link Context}.
     */
    void initialize(Context context);

    /**
     * Do cleanup from the module like setting the context
     * to null and stopping any started processes.
     */
    void shutdown();

    /**
     * Determine if the module has been initialized.
     *
     * @return True if initialized, false otherwise.
     */
    boolean isInitialized();
}
