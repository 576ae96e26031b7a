package com.google.android.gms.tasks;

<<<<<<< HEAD
/** Stand-in for Play services' success callback of a Task. */
=======
/** Stand-in for Play services' OnSuccessListener: called with the result of a Task that succeeded. */
>>>>>>> drive
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
