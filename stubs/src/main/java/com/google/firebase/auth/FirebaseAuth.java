// Stand-in for Firebase Auth's FirebaseAuth: an in-memory phone sign-in service. It remembers the
// codes PhoneAuthProvider sent, keeps one account (uid) per phone number until FirebaseUser.delete(),
// and the current user; signInWithCredential succeeds only with the code sent for that verification id.
// All state lives in this singleton; tests start signed out by calling signOut().
package com.google.firebase.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, String[]> sentCodes = new HashMap<>(); // verificationId -> {number, code}
    private final Map<String, FirebaseUser> accounts = new HashMap<>(); // phone number -> account
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    @NonNull
    public Task<AuthResult> signInWithCredential(@NonNull PhoneAuthCredential credential) {
        String[] sent = sentCodes.get(credential.verificationId);
        if (sent == null || !sent[1].equals(credential.code)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "The verification code is invalid."));
        }
        String number = sent[0];
        FirebaseUser user = accounts.get(number);
        if (user == null) {
            user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), number);
            accounts.put(number, user);
        }
        currentUser = user;
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }

    void codeSent(String verificationId, String number, String code) {
        sentCodes.put(verificationId, new String[]{number, code});
    }

    Task<Void> deleteAccount(FirebaseUser user) {
        if (accounts.get(user.phoneNumber) == user) {
            accounts.remove(user.phoneNumber);
        }
        if (currentUser == user) {
            currentUser = null;
        }
        // Always succeeds, unlike Firebase, which fails deletion with
        // FirebaseAuthRecentLoginRequiredException when the last sign-in is too old.
        return Tasks.forResult(null);
    }
}
