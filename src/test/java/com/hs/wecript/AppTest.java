package com.hs.wecript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.hs.wecript.Service.CallingService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Common ground of the app's tests: an empty database, nobody signed in, and ways to sign in and read data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        // Shared instances persist between tests in the same process, so they are reset before
        // each test.
        FirebaseDatabase.reset();
        FirebaseAuth.getInstance().signOut();
        // SpotsDialog animates forever: a running Choreographer would never let setup() return.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Runs the main looper through 20 frames: with the Choreographer paused, a pending layout holds posted events
     * (calls, bindings, database) back until a later frame.
     */
    protected static void idle() {
        // Example: 20 frames of 50 ms each advance 1 s of looper time. Anything posted with a
        // longer delay is still pending afterwards.
        for (int frame = 0; frame < 20; frame++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Starts the screen with the intent, as Android would, and lets it settle. */
    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start, resume and makes the view visible, the same as a normal
        // launch.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** The code the sign-in stand-in "sent" last (it writes it to the log). */
    protected static String sentCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(PhoneAuthProvider.LOG_TAG);
        String message = logs.get(logs.size() - 1).msg;
        // The code is taken as the last six characters of the latest log message under that tag.
        return message.substring(message.length() - 6);
    }

    /** Signs in with the phone number as SignUp would, writes Users/<uid> as SignUp does, and returns the uid. */
    protected static String signIn(String phone) {
        // An array lets the anonymous callback hand the id back out.
        final String[] verificationId = new String[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        // Throwing fails the test at the point where verification failed.
                        throw new AssertionError(e);
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId[0] = id;
                    }
                });
        // onCodeSent is delivered on the looper, so verificationId is read only after idling.
        idle();
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId[0], sentCode()));
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference user = db().child("Users").child(uid);
        user.child("uid").setValue(uid);
        user.child("phone").setValue(phone);
        // The string "null" is the value Profile treats as no picture.
        user.child("profile_image").setValue("null");
        idle();
        return uid;
    }

    /** The value stored at the path ("a/b/c"), as the database gives it. */
    protected static Object value(String path) {
        final Object[] value = new Object[1];
        db().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        // This stays null when the node is empty or the read has not been delivered.
        return value[0];
    }

    /** Creates the real CallingService and hands its binder to the activities that bind it (Main). */
    protected CallingService bindCallingService() {
        // setupService runs onCreate, which starts a calling client only if someone is already
        // signed in.
        CallingService service = Robolectric.setupService(CallingService.class);
        // Every bindService for this component now gets this binder, so Main receives real
        // CallingFunctions. Without it the binder is null and Main skips onServiceConnected().
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallingService.class),
                service.onBind(new Intent(app, CallingService.class)));
        return service;
    }
}
