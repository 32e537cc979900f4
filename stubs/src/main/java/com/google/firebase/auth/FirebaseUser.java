// Stand-in for Firebase Auth's FirebaseUser: a phone account of the in-memory Auth stand-in;
// delete() removes the account (and signs it out if it is the current user).
package com.google.firebase.auth;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    final String phoneNumber;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    @NonNull
    public Task<Void> delete() {
        return FirebaseAuth.getInstance().deleteAccount(this);
    }
}
