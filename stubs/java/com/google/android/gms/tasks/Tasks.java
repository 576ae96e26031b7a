// Stand-in for Play services' Tasks; see the class comment.
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Stand-in for Play services' Tasks: runs work on an executor and waits for it. */
public final class Tasks {
    private Tasks() {}

    public static <TResult> Task<TResult> call(Executor executor, Callable<TResult> work) {
        Task<TResult> task = new Task<>();
        executor.execute(() -> {
            try { task.complete(work.call(), null); }
            catch (Exception failure) { task.complete(null, failure); }
        });
        return task;
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        Task<TResult> task = new Task<>();
        task.complete(result, null);
        return task;
    }

    public static <TResult> Task<TResult> forException(Exception failure) {
        Task<TResult> task = new Task<>();
        task.complete(null, failure);
        return task;
    }

    /**
     * This stub has no main-thread check, unlike Play services, whose Tasks.await throws
     * IllegalStateException when called on the main thread.
     */
    public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        if (!task.await(timeout, unit)) throw new TimeoutException("Timed out waiting for Task");
        if (task.getException() != null) throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
