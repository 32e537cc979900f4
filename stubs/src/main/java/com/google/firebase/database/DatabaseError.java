// Stand-in for Firebase Realtime Database's DatabaseError: the reason a listener was cancelled
// (the in-memory database never cancels one).
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
