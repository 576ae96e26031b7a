package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Play services' Task (not on Maven Central): a result or a failure that arrives once,
 * from the thread that runs the work. Only the members this project calls. Listeners run on the
 * thread that completes the task, or at once on the caller's thread when it is already complete
 * (Play services would post them to the main thread).
 */
public class Task<TResult> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile TResult result;
    private volatile Exception exception;
    private final List<Runnable> listeners = new ArrayList<>();

    Task() {}

    void complete(TResult value, Exception failure) {
        result = value;
        exception = failure;
        done.countDown();
        List<Runnable> waiting;
        synchronized (listeners) {
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : waiting) listener.run();
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        whenComplete(() -> {
            if (exception == null) listener.onSuccess(result);
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        whenComplete(() -> {
            if (exception != null) listener.onFailure(exception);
        });
        return this;
    }

    private void whenComplete(Runnable listener) {
        synchronized (listeners) {
            if (!isComplete()) {
                listeners.add(listener);
                return;
            }
        }
        listener.run();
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
