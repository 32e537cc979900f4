/*
 * Runs the Settings screen by clicking its preferences through pick(). pick() makes the activity
 * once per test, finds the PreferenceFragment in frame_setting, clicks the preference with the
 * given key, and returns the next activity the app started, or null. Deleting the account must
 * sign out, pass through ReAuth and refuse a wrong code. With the right code it must blank the
 * phone, drop the call lists and the user's own posts, and open SignUp. The other tests check the
 * link intents, and that the switches and the ringtone result are saved in the default shared
 * preferences.
 */
package com.hs.wecript;

import static com.hs.wecript.SignUpTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.hs.wecript.Activities.Profile_Settings;
import com.hs.wecript.Activities.ReAuth;
import com.hs.wecript.Activities.Settings;
import com.hs.wecript.Activities.SignUp;
import com.hs.wecript.Service.CallingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The Settings screen: its links, its preferences, and deleting the account through ReAuth. */
public class SettingsTest extends AppTest {

    /**
     * Kept between pick() calls within one test, so every preference is clicked on the same
     * screen; JUnit makes a new test object for each test, so each test starts with none.
     */
    Activity settings;
    PreferenceFragment fragment;

    Intent pick(String key) {
        settings = settings != null ? settings : Robolectric.buildActivity(Settings.class).setup().get();
        idle();
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.frame_setting);
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Only for explicit intents: an intent with no component, such as the about or share ones,
     * would throw here.
     */
    static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void deleteAccountReAuthenticatesAndDeletes() {
        String uid = signIn("+447700900123");
        CallsLogTest.call("Calls/" + uid + "/u1", "-M1");
        CallsLogTest.call("MissedCalls/" + uid + "/u1", "-M2");
        // One post by the user and one by u1, so the test can show that deletion removes only the
        // user's own post.
        String mine = NewsFeedsTest.post(uid, 1), others = NewsFeedsTest.post("u1", 2);
        Intent reAuth = pick("deleteProfile");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(ReAuth.class.getName(), started(reAuth));

        Activity a = Robolectric.buildActivity(ReAuth.class, reAuth).setup().get();
        type(a, R.id.phone_number_edt, "+447700900123");
        click(a, R.id.btn_continue);
        // Appending a digit gives seven digits, which can never equal the six-digit code
        // verifyPhoneNumber makes, so sign-in fails and the phone stays.
        type(a, R.id.et_Code, sentCode() + "0");
        click(a, R.id.btn_submit);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Erorr"));
        assertEquals("+447700900123", value("Users/" + uid + "/phone"));
        type(a, R.id.et_Code, sentCode());
        click(a, R.id.btn_submit);
        assertEquals("xxxx", value("Users/" + uid + "/phone"));
        assertNull(value("Calls/" + uid));
        assertNull(value("MissedCalls/" + uid));
        assertNull(value("NewsFeeds/" + mine));
        assertNotNull(value("NewsFeeds/" + others));
        assertEquals(SignUp.class.getName(), started(shadowOf(app).getNextStartedActivity()));
        // A new uid shows the account is gone: signInWithCredential creates a fresh account for a
        // number that has none.
        assertNotEquals(uid, signIn("+447700900123"));
    }

    @Test
    public void linksOfTheSettingsScreen() {
        signIn("+447700900123");
        assertEquals(Profile_Settings.class.getName(), started(pick("updateProfile")));
        assertEquals(CallingService.class.getName(), started(shadowOf(app).getNextStartedService()));

        Intent about = pick("about");
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertNotNull(about.getData());

        Intent share = pick("share");
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.app_name)));
    }

    @Test
    public void preferencesReachTheCallScreens() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (String key : new String[]{"sound", "vibration", "notification"}) {
            pick(key);
            // The fallback true makes a key that was never written fail, so one click must have
            // stored false.
            assertFalse(key, prefs.getBoolean(key, true));
        }
        Intent picker = pick("tone");
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The picker's answer is delivered to the same Settings activity that pick() kept, as if
        // the ringtone picker had returned.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("tone", "default"));
    }
}
