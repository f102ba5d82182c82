/*
 * Runs background tasks on an unbounded cached pool. Delayed tasks wait on a single timer thread
 * that only hands them on to the pool, so a long task never holds up a later timer.
 */
package com.a00123.javasocket.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 后台任务执行器。调用方会阻塞等待自己排入的任务，所以任务各占一个线程，不互相排队
 */
public class DelayedExecutor {
    private static final ThreadFactory DAEMON = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "DelayedExecutor");
            // Daemon threads do not keep the process running on their own.
            thread.setDaemon(true);
            return thread;
        }
    };
    /**
     * Cached: an idle thread is reused; otherwise a new one is created.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(DAEMON);
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(DAEMON);

    private DelayedExecutor() {
    }

    public static void execute(Runnable task) {
        WORKERS.execute(task);
    }

    public static void postDelayed(final Runnable task, long delayMs) {
        TIMER.schedule(new Runnable() {
            @Override
            public void run() {
                execute(task);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }
}
