package com.google.android.gms.tasks;

/** Stand-in for Play services' failure callback of a Task. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
