/*
 * Wraps one database call so it sits in a shared queue only while running: execute adds itself,
 * runs operation, then removes itself in finally, even if operation throws.
 */
package com.galvevik.vera.grid.database;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class DatabaseOperation<T> {


    private final ConcurrentLinkedQueue<DatabaseOperation<?>> operations;

    protected DatabaseOperation(ConcurrentLinkedQueue<DatabaseOperation<?>> operations) {
        this.operations = operations;
    }

    /**
     * The synchronized lock is on this instance only, and DataManager creates a new instance per
     * call.
     */
    public synchronized T execute() {
        operations.add(this);
        try {
            return operation();
        } finally {
            operations.remove(this);
        }
    }

    protected abstract T operation();
}
