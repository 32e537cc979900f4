// Stand-in for Google Play services Tasks' Tasks: makes tasks that are complete when created,
// succeeded with a result or failed with an exception; listeners are posted to the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

public final class Tasks {

    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        // The result is dropped here, whereas Play services keeps it as the task's result.
        return new CompletedTask<>(null);
    }

    public static <T> Task<T> forException(@NonNull Exception e) {
        return new CompletedTask<>(e);
    }

    private static final class CompletedTask<T> extends Task<T> {
        private final Exception exception;

        CompletedTask(Exception exception) {
            this.exception = exception;
        }

        @Override
        public boolean isSuccessful() {
            return exception == null;
        }

        @Override
        public Exception getException() {
            return exception;
        }

        @NonNull
        @Override
        public Task<T> addOnCompleteListener(@NonNull final OnCompleteListener<T> listener) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(CompletedTask.this);
                }
            });
            return this;
        }

        @NonNull
        @Override
        public Task<T> addOnCompleteListener(@NonNull Activity activity, @NonNull OnCompleteListener<T> listener) {
            // The activity is ignored, whereas Play services removes such a listener when the
            // activity stops.
            return addOnCompleteListener(listener);
        }

        private static void post(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
