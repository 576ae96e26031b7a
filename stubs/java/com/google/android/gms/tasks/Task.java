package com.google.android.gms.tasks;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Play services' Task (not on Maven Central): a result or a failure that arrives once,
 * from the thread that runs the work. Only the members this project calls.
 */
public class Task<TResult> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile TResult result;
    private volatile Exception exception;

    Task() {}

    void complete(TResult value, Exception failure) {
        result = value;
        exception = failure;
        done.countDown();
    }

    boolean await(long timeout, TimeUnit unit) throws InterruptedException { return done.await(timeout, unit); }

    public boolean isComplete() { return done.getCount() == 0; }

    public boolean isSuccessful() { return isComplete() && exception == null; }

    public TResult getResult() {
        if (!isComplete()) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public Exception getException() { return exception; }
}
