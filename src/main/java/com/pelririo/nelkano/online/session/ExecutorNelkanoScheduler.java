/*
 * Runs repeating tasks on one daemon thread named nelkano-online-session, so the thread never
 * keeps the JVM alive. Cancelling a returned handle interrupts a run in progress, and close stops
 * the executor at once.
 */
package com.pelririo.nelkano.online.session;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class ExecutorNelkanoScheduler implements NelkanoScheduler {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "nelkano-online-session");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public Cancellable repeat(long delayMs, Runnable task) {
        // scheduleWithFixedDelay rejects a delay of zero or less, so 0 or -5 becomes 1 ms.
        long delay = Math.max(1L, delayMs);
        ScheduledFuture<?> future = executor.scheduleWithFixedDelay(task, delay, delay, TimeUnit.MILLISECONDS);
        return () -> future.cancel(true);
    }

    @Override public void close() { executor.shutdownNow(); }
}
