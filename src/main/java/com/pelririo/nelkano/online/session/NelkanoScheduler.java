/*
 * Starts repeating tasks; close does nothing unless an implementation overrides it.
 */
package com.pelririo.nelkano.online.session;

public interface NelkanoScheduler extends AutoCloseable {
    Cancellable repeat(long intervalMs, Runnable task);
    @Override default void close() {}
}
