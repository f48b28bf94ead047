package com.galvevik.vera.grid.concurrency;

import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Abstract implementation of locking mechanism.
 */
public abstract class Lockable {
    /** Lock instance. */
    private final ReentrantLock lock = new ReentrantLock();
    /** Condition instance required for lock mechanism. */
    private final Condition condition = lock.newCondition();
    /** Log tag. */
    private String tag = "Lockable";

    /**
     * Activate lock using specified parameter and time unit.
     *
     * @param time Time represented by `unit` variable.
     * @param seconds If true, time variable will be `seconds` otherwise `milliseconds`.
     */
    protected void lock(int time, boolean seconds) {
        // Logs before taking the lock, so the START line appears even while another thread holds
        // it.
        Log.v(tag, "Lock [ ON ][ START ]");
        // Await needs the lock held; await releases it while waiting and takes it back before
        // returning.
        lock.lock();
        try {
            TimeUnit unit = (seconds) ? TimeUnit.SECONDS : TimeUnit.MILLISECONDS;
            // Returns early when unlock() signals. A signal sent before this call is not
            // remembered, so the full time is then waited.
            condition.await(time, unit);
        } catch(Exception e) {
            // An interrupt ends the wait here and is only logged; the caller still returns
            // normally.
            Log.e(tag, "Lock failed: " + e);
        } finally {
            lock.unlock();
        }
        Log.v(tag, "Lock [ ON ][ END ]");
    }

    /**
     * Unlock the lock.
     */
    protected void unlock() {
        Log.v(tag, "Lock [ OFF ][ START ]");
        lock.lock();
        try {
            // Wakes at most one waiting thread; with none waiting, the signal has no effect.
            condition.signal();
        } finally {
            lock.unlock();
        }
        Log.v(tag, "Lock [ OFF ][ END ]");
    }
}
