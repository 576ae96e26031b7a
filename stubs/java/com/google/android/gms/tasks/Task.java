// Stand-in for Play services' Task; see the class comment.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Play services' Task (not on Maven Central): a result or a failure that arrives once,
 * from the thread that runs the work. Listeners run on the main thread, as in Play services. Only
 * the members this project calls.
 */
public class Task<TResult> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile TResult result;
    private volatile Exception exception;
    private final List<Runnable> listeners = new ArrayList<>();

    Task() {}

    void complete(TResult value, Exception failure) {
        List<Runnable> waiting;
        synchronized (listeners) {
            result = value;
            exception = failure;
            done.countDown();
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : waiting) listener.run();
    }

    private void whenComplete(Runnable listener) {
        Runnable posted = () -> new Handler(Looper.getMainLooper()).post(listener);
        synchronized (listeners) {
            if (!isComplete()) { listeners.add(posted); return; }
        }
        posted.run();
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        whenComplete(() -> { if (exception == null) listener.onSuccess(result); });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        whenComplete(() -> { if (exception != null) listener.onFailure(exception); });
        return this;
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
