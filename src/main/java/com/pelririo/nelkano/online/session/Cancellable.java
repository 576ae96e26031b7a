/*
 * Handle that stops a task started by a NelkanoScheduler.
 */
package com.pelririo.nelkano.online.session;

public interface Cancellable { void cancel(); }
