/*
 * Process-wide singleton that owns a fixed pool of eight daemon worker threads named tsate-task-1,
 * tsate-task-2 and so on. submitCountFuture runs each Task on that pool with a fresh, empty
 * parameter map.
 */
package kd.taxc.tsate.common.threadpools;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The module's shared worker pool.
 */
public class ThreadPoolsService {
    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();
    private final AtomicInteger count = new AtomicInteger();
    private final ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
        Thread thread = new Thread(r, "tsate-task-" + count.incrementAndGet());
        // Daemon threads do not keep the JVM alive, so queued or running tasks may be cut off at
        // shutdown.
        thread.setDaemon(true);
        return thread;
    });

    private ThreadPoolsService() {
    }

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /**
     * Submits the task; the outer future holds the future of the running task.
     */
    public <T> Future<Future<T>> submitCountFuture(Task<T> task) {
        // The outer future is already complete when returned. Callers must call get() on the inner
        // future to wait for the task, and the task's exceptions surface only there, as
        // ExecutionException.
        return CompletableFuture.completedFuture(pool.submit(() -> task.executor(new HashMap<>())));
    }
}
