// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: a sign-in with a wrong
// verification code (or an unknown verification id) fails with it.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
