// Stand-in for Firebase's FirebaseException: the exception the Firebase Auth stand-in reports failures with.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
