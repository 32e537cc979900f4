// Stand-in for Firebase Realtime Database's DatabaseException: a failed conversion or a cancelled listener.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }

    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
