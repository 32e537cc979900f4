// Stand-in for Firebase Instance ID: getToken() gives this device's token, a random string that
// stays the same for the whole process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here, unlike Firebase, which gives null until a token has been generated.
     */
    public String getToken() {
        return token;
    }
}
