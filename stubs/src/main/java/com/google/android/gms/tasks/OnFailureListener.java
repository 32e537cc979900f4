// Stand-in for Google Play services Tasks' OnFailureListener: called with the exception of a task that failed.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
