package com.google.android.gms.tasks;

/** Stand-in for Play services' OnFailureListener: called with the failure of a Task. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
