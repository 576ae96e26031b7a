package com.google.android.gms.tasks;

<<<<<<< HEAD
/** Stand-in for Play services' failure callback of a Task. */
=======
/** Stand-in for Play services' OnFailureListener: called with the failure of a Task. */
>>>>>>> drive
public interface OnFailureListener {
    void onFailure(Exception e);
}
