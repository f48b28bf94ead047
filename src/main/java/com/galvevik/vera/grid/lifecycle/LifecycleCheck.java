/*
 * Keeps three independent atomic flags for a component's lifecycle. Each setter changes only its
 * own flag, so moving from initializing to initialized takes two calls.
 */
package com.galvevik.vera.grid.lifecycle;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Initialization and shutdown flags of a component, safe to read from any thread.
 */
public class LifecycleCheck {

    /**
     * Each flag starts false.
     */
    private final AtomicBoolean initializing = new AtomicBoolean();
    private final AtomicBoolean initialized = new AtomicBoolean();
    private final AtomicBoolean shuttingDown = new AtomicBoolean();

    public boolean isInitializing() {
        return initializing.get();
    }

    public void setInitializing(boolean value) {
        initializing.set(value);
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    public void setInitialized(boolean value) {
        initialized.set(value);
    }

    public boolean isShuttingDown() {
        return shuttingDown.get();
    }

    public void setShuttingDown(boolean value) {
        shuttingDown.set(value);
    }

    /**
     * Throws IllegalStateException when the component is initialized already.
     */
    public void failOnInitialized() throws IllegalStateException {
        // Only the initialized flag is checked, so a component that is still initializing passes
        // this check.
        if (initialized.get()) {
            throw new IllegalStateException("Already initialized.");
        }
    }
}
