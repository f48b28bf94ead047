package io.summa;

import java.util.concurrent.ExecutorService;

/**
 * Executors for the toolkit's background work.
 */
final class TaskExecutor {

    private TaskExecutor() {
    }

    /** A new pool of the given number of threads (the grid's TaskExecutor); tasks beyond that wait in order. */
    static ExecutorService getNewInstance(int threads) {
        return com.galvevik.vera.grid.concurrency.TaskExecutor.getNewInstance(threads);
    }
}
