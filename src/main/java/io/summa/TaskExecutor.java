package io.summa;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executors for the toolkit's background work.
 */
final class TaskExecutor {

    private TaskExecutor() {
    }

    /** A new pool of the given number of threads; tasks beyond that wait in order. */
    static ExecutorService getNewInstance(int threads) {
        return Executors.newFixedThreadPool(threads);
    }
}
