/*
 * Tags asynchronous requests with increasing ids so that only the newest request's result is
 * accepted: next issues an id and isCurrent checks it is still the latest.
 */
package com.pelririo.nelkanoandroid;

import java.util.concurrent.atomic.AtomicInteger;

final class LatestResultGate {
    private final AtomicInteger generation = new AtomicInteger();

    int next() {
        return generation.incrementAndGet();
    }

    boolean isCurrent(int requestId) {
        return requestId == generation.get();
    }
}
