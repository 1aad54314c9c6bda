/*
 * Stand-in for Google Play services tasks: the outcome of an asynchronous operation. Listeners are
 * called on the main thread.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
