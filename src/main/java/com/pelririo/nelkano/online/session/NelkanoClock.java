/*
 * Supplies the current time in milliseconds; the session falls back to the system clock.
 */
package com.pelririo.nelkano.online.session;

public interface NelkanoClock { long nowMillis(); }
