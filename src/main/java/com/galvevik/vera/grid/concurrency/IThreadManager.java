package com.galvevik.vera.grid.concurrency;

/**
 * Interface representing crucial methods required by ThreadManager.
 */
public interface IThreadManager {
    /**
     * Executes Runnable with Thread.
     *
     * @param runnable Runnable to be executed inside Thread.
     */
    void execute(Runnable runnable);
}
