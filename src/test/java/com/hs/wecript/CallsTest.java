/*
 * Drives calls between the signed-in user, who uses the app's CallingService and call screens, and
 * a second Sinch client with user id "bob" that the test controls directly. `phones` signs in and
 * starts that client before each test, and every call reaching it is collected in `bobsIncoming`.
 * `watched` records that client's side of a call in `bobsEvents`, so a test compares the whole
 * sequence as one string. `dial` opens an outgoing call screen, `ringing` makes "bob" call in and
 * opens the screen the service asks for, and `turned` recreates a screen mid-call. `hangUpPhones`
 * stops the client and any service after each test.
 */
package com.hs.wecript;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.hs.wecript.Activities.IncomingVideoCall;
import com.hs.wecript.Activities.IncomingVoiceCall;
import com.hs.wecript.Activities.MyProfile;
import com.hs.wecript.Activities.VideoCall;
import com.hs.wecript.Activities.VoiceCall;
import com.hs.wecript.Service.CallingService;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Calls between the signed-in user (me, through the app) and bob, a second phone on the calling stand-in. */
public class CallsTest extends AppTest {

    /**
     * My uid from signIn; it is the callee of every call "bob" places.
     */
    String me;
    /**
     * Set either by a test or lazily by `ringing`; it stays null in tests that never need the
     * service.
     */
    CallingService service;
    SinchClient bob;
    /**
     * The latest call "bob" placed through `ringing`, kept so a test can hang it up from his side.
     */
    Call bobsCall;
    final List<Call> bobsIncoming = new ArrayList<>();
    final List<String> bobsEvents = new ArrayList<>();
    /**
     * Every media player created after `ringing` installs its listener; the last one is taken as
     * the ringtone.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * When true, the media info provider returns null for every source. This makes the app's
     * ringtone player have no media.
     */
    boolean noRingtone;
    /**
     * Controller of the last ringing screen, kept so a test can destroy that screen.
     */
    ActivityController<? extends Activity> ringingScreen;

    @Before
    public void phones() {
        me = signIn("+15550001");
        db().child("Users/bob/name").setValue("Bob");
        db().child("Users/bob/profile_image").setValue("null");
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        bob = Sinch.getSinchClientBuilder().context(app).userId("bob").build();
        bob.start();
        // The listener adds every call that reaches "bob", so its size counts the calls the app
        // placed to him.
        bob.getCallClient().addCallClientListener((client, call) -> bobsIncoming.add(call));
    }

    @After
    public void hangUpPhones() {
        bob.terminate();
        // Only tests that bound or set up a service have one to destroy.
        if (service != null) service.onDestroy();
    }

    /** Records bob's side of the call in bobsEvents: "established" and the end cause. */
    Call watched(Call call) {
        // The end cause is stored by its enum name, such as "HUNG_UP" or "DENIED", so the event
        // list reads like "[established, HUNG_UP]".
        call.addCallListener(new CallListener() {
            public void onCallProgressing(Call c) { }
            public void onCallEstablished(Call c) { bobsEvents.add("established"); }
            public void onCallEnded(Call c) { bobsEvents.add(c.getDetails().getEndCause().name()); }
            public void onShouldSendPushNotification(Call c, List<PushPair> p) { }
        });
        return call;
    }

    /** As Profile's call buttons open the call screens (a user without a picture). */
    <T extends Activity> ActivityController<T> dial(Class<T> screen) {
        // Passes the extras the call screens read: the callee's uid, their name, and "null" as the
        // picture.
        ActivityController<T> dialled = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("userUID", "bob").putExtra("name", "Bob").putExtra("profile", "null")).setup();
        // Idling lets the screen place its call before a test looks at `bobsIncoming`.
        idle();
        return dialled;
    }

    /**
     * Bob calls me; the service asks for the ringing screen, opened here from that intent. The phone has a ringtone
     * (Robolectric plays no media it is not told of: getRingtone would give null) unless noRingtone, and its ring volume up.
     */
    Activity ringing(boolean video) {
        // Every media source gets a 60,000 ms duration and no preparation delay, unless
        // `noRingtone` is set. In that case the provider gives null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> noRingtone ? null : new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // A second `ringing` in the same test reuses the service instead of binding another.
        if (service == null) service = bindCallingService();
        bobsCall = watched(video ? bob.getCallClient().callUserVideo(me) : bob.getCallClient().callUser(me));
        idle();
        // The service's start request is read from the application's shadow. The test then builds
        // the screen from that intent itself.
        Intent intent = shadowOf(app).getNextStartedActivity();
        Class<? extends Activity> screen = video ? IncomingVideoCall.class : IncomingVoiceCall.class;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals("bob", intent.getStringExtra("callerID"));
        ringingScreen = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return ringingScreen.get();
    }

    /** The screen turned: destroyed with its saved state and made anew from it, as Android recreates it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T turned(ActivityController<T> screen) {
        Bundle state = new Bundle();
        // Goes through pause, stop, save and then destroy. Saving must happen before destroy so
        // the bundle holds what the screen saved while alive.
        screen.pause().stop().saveInstanceState(state).destroy();
        // A new instance of the same class is built from the same intent and set up from the saved
        // bundle, as Android does on recreation.
        T again = Robolectric.buildActivity((Class<T>) screen.get().getClass(), screen.getIntent()).setup(state).get();
        idle();
        return again;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The one entry under path (a push key): its child. */
    static String entry(String path, String child) {
        // Reads only the first value of the map at `path`. It relies on there being exactly one
        // push entry; with more, which one is read depends on map order.
        return ((Map<?, ?>) ((Map<?, ?>) value(path)).values().iterator().next()).get(child).toString();
    }

    @Test
    public void outgoingVoiceCallRingsConnectsMutesSpeaksAndEnds() {
        // With RECORD_AUDIO denied, the screen must ask for it and place no call, so
        // `bobsIncoming` stays empty.
        shadowOf(app).denyPermissions(RECORD_AUDIO);
        service = bindCallingService();
        Activity denied = dial(VoiceCall.class).get();
        assertEquals(RECORD_AUDIO, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(bobsIncoming.isEmpty());

        shadowOf(app).grantPermissions(RECORD_AUDIO);
        ActivityController<VoiceCall> dialled = dial(VoiceCall.class);
        Activity screen = dialled.get();
        assertEquals("Call Ringing", text(screen, R.id.video_ringing));
        // Index 0 is the call from this second dial, because the denied dial placed none.
        watched(bobsIncoming.get(0)).answer();
        idle();
        assertEquals("Call Connected", text(screen, R.id.video_ringing));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The mic button toggles: the first click mutes the microphone and the second unmutes it.
        click(screen, R.id.video_mic);
        assertTrue(audio.isMicrophoneMute());
        click(screen, R.id.video_mic);
        assertFalse(audio.isMicrophoneMute());
        click(screen, R.id.video_speaker);
        assertTrue(audio.isSpeakerphoneOn());
        // Turned while the call runs: the new screen takes the call up again and places no second one.
        screen = turned(dialled);
        assertEquals(1, bobsIncoming.size());
        click(screen, R.id.video_end_call);
        // Ending from my side after the answer gives "bob" an established event followed by
        // HUNG_UP.
        assertEquals("[established, HUNG_UP]", bobsEvents.toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void outgoingVideoCallShowsBothVideosAndSwitchesCamera() {
        shadowOf(app).grantPermissions(CAMERA);
        service = bindCallingService();
        ActivityController<VideoCall> dialled = dial(VideoCall.class);
        Activity screen = dialled.get();
        watched(bobsIncoming.get(0)).answer();
        idle();
        ViewGroup mine = (ViewGroup) screen.findViewById(R.id.my_view), theirs = (ViewGroup) screen.findViewById(R.id.userView);
        // The binder from onBind exposes the video controller. Its local and remote views must be
        // the last children the screen added to its two containers.
        CallingService.CallingFunctions calling = (CallingService.CallingFunctions) service.onBind(null);
        assertEquals(calling.videoController().getLocalView(), mine.getChildAt(mine.getChildCount() - 1));
        assertEquals(calling.videoController().getRemoteView(), theirs.getChildAt(theirs.getChildCount() - 1));
        click(screen, R.id.video_off);
        // After one click on this button, the capture device is the back camera.
        assertEquals(CAMERA_FACING_BACK, calling.videoController().getCaptureDevicePosition());
        screen = turned(dialled);
        assertEquals(1, bobsIncoming.size());
        click(screen, R.id.video_end_call);
        assertEquals("[established, HUNG_UP]", bobsEvents.toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void incomingVoiceCallAnsweredConnectsAndIsLogged() {
        Activity ringing = ringing(false);
        assertEquals("Bob", text(ringing, R.id.caller_name));
        // The last player created is the ringtone the ringing screen started; it must be playing
        // before the answer.
        ShadowMediaPlayer tone = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, tone.getState());
        click(ringing, R.id.rec_call);
        // Answering stops the ringtone and releases its player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, tone.getState());
        // Only "established" is recorded, since the call is still running.
        assertEquals("[established]", bobsEvents.toString());
        Intent call = shadowOf(ringing).getNextStartedActivity();
        assertEquals(VoiceCall.class.getName(), call.getComponent().getClassName());
        // Calls holds one record per peer under my uid, while VoiceCallHistory holds push entries
        // read through `entry`.
        Map<?, ?> logged = (Map<?, ?>) value("Calls/" + me + "/bob");
        assertEquals("bob", logged.get("userUID"));
        assertTrue(logged.get("callTime") != null && logged.get("lastCall").toString().startsWith("Received "));
        assertTrue(entry("VoiceCallHistory/" + me + "/bob", "receivedCall").startsWith("Received "));
        // A call screen opened from the answer's intent shows the call as connected straight away.
        assertEquals("Call Connected", text(open(VoiceCall.class, call), R.id.video_ringing));
        // Bob hangs up before a call screen for it is bound: that screen closes.
        bobsCall.hangup();
        idle();
        // A new screen built from the same intent after the call has ended must close itself.
        assertTrue(open(VoiceCall.class, call).isFinishing());
    }

    @Test
    public void incomingVoiceCallRejected() {
        // The ringtone player gets no media, and rejecting must still work.
        noRingtone = true;
        Activity ringing = ringing(false);
        click(ringing, R.id.video_end_call);
        // Rejecting while it rings ends the call on the caller's side with DENIED.
        assertEquals("[DENIED]", bobsEvents.toString());
        assertTrue(ringing.isFinishing());
    }

    @Test
    public void missedCallIsLoggedNotifiedAndVibratesAsThePreferencesSay() {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // With both preferences off, the missed call must write its logs but post no notification
        // and make no vibration.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification", false).putBoolean("vibration", false).commit();
        Activity ringing = ringing(false);
        bobsCall.hangup();
        idle();
        assertTrue(ringing.isFinishing());
        assertTrue(((Map<?, ?>) value("MissedCalls/" + me + "/bob")).get("lastCall").toString().startsWith("Missed "));
        assertTrue(entry("VoiceCallHistory/" + me + "/bob", "missedCall").startsWith("Missed "));
        assertEquals(0, notifications.getAllNotifications().size());
        assertEquals(0, vibrator.getMilliseconds());

        // Clearing the preferences returns them to their defaults. Under those defaults, ringing
        // vibrates for 800 ms and the missed call posts one notification.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        ringing(false);
        assertEquals(800, vibrator.getMilliseconds());
        bobsCall.hangup();
        idle();
        assertEquals(1, notifications.getAllNotifications().size());
    }

    @Test
    public void incomingVideoCallAnsweredOpensTheVideoCall() {
        shadowOf(app).grantPermissions(CAMERA);
        noRingtone = true;
        Activity ringing = ringing(true);
        click(ringing, R.id.rec_call);
        Intent call = shadowOf(ringing).getNextStartedActivity();
        assertEquals(VideoCall.class.getName(), call.getComponent().getClassName());
        assertEquals("bob", ((Map<?, ?>) value("Calls/" + me + "/bob")).get("userUID"));
        assertTrue(entry("VideoCallHistory/" + me + "/bob", "receivedCall").startsWith("Received "));
        // The remote video view is the only child in `userView`.
        assertEquals(1, ((ViewGroup) open(VideoCall.class, call).findViewById(R.id.userView)).getChildCount());
        // Once closed, the ringing screen no longer follows bob's record.
        ringingScreen.destroy();
        db().child("Users/bob/name").setValue("Robert");
        idle();
        // The caller name keeps its old value after the rename.
        assertEquals("Bob", text(ringing, R.id.caller_name));
    }

    @Test
    public void myProfileShowsAndBindsTheCallingServiceWhileOpen() {
        service = bindCallingService();
        ActivityController<MyProfile> screen = Robolectric.buildActivity(MyProfile.class).setup();
        idle();
        List<String> shown = new ArrayList<>();
        // Collects the texts shown in the window, so the screen title can be checked.
        StartTest.shown(screen.get().getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("My profile"));
        // Copied into a new list, so the later comparison is against the connections as they were
        // while the screen was open.
        List<?> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        assertEquals(1, bound.size());
        screen.destroy();
        // Destroying the screen must unbind exactly the connections it had bound.
        assertEquals(bound, shadowOf(app).getUnboundServiceConnections());
    }

    @Test
    public void callingServiceStartsNoClientWhileSignedOut() {
        FirebaseAuth.getInstance().signOut();
        // The service is created while nobody is signed in.
        service = Robolectric.setupService(CallingService.class);
        // Signing in afterwards is not enough: the service started no client, so the next call
        // from "bob" opens no screen.
        signIn("+15550001");
        bob.getCallClient().callUser(me);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // A start command after sign-in makes the service start the client, so the next call opens
        // IncomingVoiceCall.
        service.onStartCommand(null, 0, 0);
        bob.getCallClient().callUser(me);
        idle();
        assertEquals(IncomingVoiceCall.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
