package com.ixlalio.umc.statusreporter.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fixed-size pool for the status reporter's background work (log reading, clearing).
 */
public class TaskExecutor extends ThreadPoolExecutor {

    private TaskExecutor(int poolSize) {
        super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }

    public static TaskExecutor getNewInstance(int poolSize) {
        return new TaskExecutor(poolSize);
    }
}
