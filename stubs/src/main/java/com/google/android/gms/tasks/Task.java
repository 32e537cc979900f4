// Stand-in for Google Play services Tasks' Task: the result of an operation that is already
// complete when the task is made; listeners are called on the main looper, even those added later.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.support.annotation.NonNull;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract Exception getException();

    @NonNull
    public abstract Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener);

    @NonNull
    public abstract Task<TResult> addOnCompleteListener(@NonNull Activity activity, @NonNull OnCompleteListener<TResult> listener);
}
