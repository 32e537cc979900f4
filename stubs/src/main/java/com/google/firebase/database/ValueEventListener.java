// Stand-in for Firebase Realtime Database's ValueEventListener: receives the whole value at a path or query.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
