package com.ixlalio.umc.statusreporter.util;

/**
 * The status reporter's pool for its background work (log reading, clearing): the grid's TaskExecutor.
 */
public class TaskExecutor {

    public static com.galvevik.vera.grid.concurrency.TaskExecutor getNewInstance(int poolSize) {
        return com.galvevik.vera.grid.concurrency.TaskExecutor.getNewInstance(poolSize);
    }
}
