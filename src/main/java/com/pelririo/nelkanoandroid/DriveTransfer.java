/*
 * Holds one transfer's fixed identity, set once by the constructors, plus volatile progress and
 * state fields, so a value written by one thread is seen by another without locking.
 */
package com.pelririo.nelkanoandroid;

final class DriveTransfer {
    final String id;
    final String targetId;
    final String label;
    final DriveTransferKind kind;
    final boolean savesOnly;
    volatile double progress;
    /**
     * Starts as the queued status text, while progress is 0 and running, done and error are all
     * false.
     */
    volatile String status = "En cola";
    volatile boolean running;
    volatile boolean done;
    volatile boolean error;

    DriveTransfer(String id, String targetId, String label, DriveTransferKind kind) {
        this(id, targetId, label, kind, false);
    }

    DriveTransfer(String id, String targetId, String label, DriveTransferKind kind, boolean savesOnly) {
        this.id = id;
        this.targetId = targetId;
        this.label = label;
        this.kind = kind;
        this.savesOnly = savesOnly;
    }
}
