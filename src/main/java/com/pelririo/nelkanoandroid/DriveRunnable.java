package com.pelririo.nelkanoandroid;

/** An action that may throw a checked exception. */
interface DriveRunnable { void run() throws Exception; }
