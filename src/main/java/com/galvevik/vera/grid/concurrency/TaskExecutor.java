package com.galvevik.vera.grid.concurrency;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool of a fixed size whose tasks run in the order they were queued; with one thread they
 * run one at a time. Idle threads end after a minute.
 */
public class TaskExecutor extends ThreadPoolExecutor implements IThreadManager {

    private TaskExecutor(int threads) {
        super(threads, threads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        allowCoreThreadTimeOut(true);
    }

    public static TaskExecutor getNewInstance(int threads) {
        return new TaskExecutor(threads);
    }
}
