/*
 * Checks the calls list on MainActivity against Firebase data written by the helpers: `user`
 * writes a user record, `call` writes a log entry, and `choose` taps a row and picks a dialog
 * option. The test also has a second Sinch client with user id "u1" call the signed-in user
 * through the bound CallingService, and answers that call so it is logged. It then checks row
 * order, names, online icons, both dialog actions on the Calls and MissedCalls lists, and that a
 * recycled row follows its new user rather than u1.
 */
package com.hs.wecript;

import static com.hs.wecript.NewsFeedsTest.opened;
import static com.hs.wecript.NewsFeedsTest.recycle;
import static com.hs.wecript.NewsFeedsTest.row;
import static com.hs.wecript.NewsFeedsTest.text;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.hs.wecript.Activities.ChatActivity;
import com.hs.wecript.Activities.IncomingVoiceCall;
import com.hs.wecript.Activities.Profile;
import com.hs.wecript.Service.CallingService;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

public class CallsLogTest extends AppTest {

    /**
     * Writes the three fields a row reads. `online` is an Object so tests can store "true",
     * "false" or a long, and `profile_image` is the string "null" rather than an absent value.
     */
    static void user(String uid, String phone, Object online) {
        db().child("Users/" + uid + "/phone").setValue(phone);
        db().child("Users/" + uid + "/online").setValue(online);
        db().child("Users/" + uid + "/profile_image").setValue("null");
    }

    /**
     * `userUID` is the last path segment: "Calls/me/u2" gives "u2". `callTime` is stored exactly
     * as passed, and `lastCall` is always the same fixed text.
     */
    static void call(String path, String time) {
        Map<String, Object> call = new HashMap<>();
        call.put("callTime", time);
        call.put("userUID", path.substring(path.lastIndexOf('/') + 1));
        call.put("lastCall", "Dialled 10:00 AM");
        db().child(path).setValue(call);
    }

    /** Taps the row and picks the option of the dialog it shows; the option starts CallingService first. */
    static void choose(Activity a, View row, int option) {
        row.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        // Every choice therefore also asserts that CallingService was the next service started.
        assertEquals(CallingService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void callLogListsCallsByTimeAndOpensProfileOrChat() {
        String me = signIn("+15550100");
        user("u1", "+15550101", "true");
        db().child("Users/u1/name").setValue("Ann");
        // u2's online value is a long rather than "true", and its row is expected to hide the
        // online icon, while u1's "true" is expected to show it.
        user("u2", "+15550102", 1500000000000L);
        call("Calls/" + me + "/u2", "-M1");
        call("MissedCalls/" + me + "/u1", "-M3");
        // u1's phone calls me and I answer (sound off: Robolectric has no ringtone); the answer is logged.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sound", false).commit();
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        // The bound service holds my client. The second client built next for "u1" places its call
        // to me through it.
        CallingService service = bindCallingService();
        SinchClient u1 = Sinch.getSinchClientBuilder().context(app).userId("u1").build();
        u1.start();
        u1.getCallClient().callUser(me);
        // Idling lets the service react to the call and start IncomingVoiceCall. The next line
        // opens that screen from the intent and answers, which writes u1 into Calls.
        idle();
        click(open(IncomingVoiceCall.class, shadowOf(app).getNextStartedActivity()), R.id.rec_call);
        // Takes the call screen intent started by answering off the queue, so that later `opened`
        // checks read only intents started after it.
        shadowOf(app).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        a.findViewById(R.id.btn_calls).performClick();

        int list = R.id.callslist;
        // u2 has no name, so its phone number fills both the name field and the message field.
        View first = row(a, list, 0), second = row(a, list, 1);
        assertEquals("+15550102 +15550102", text(first, R.id.user_single_name) + " " + text(first, R.id.messageTextView));
        assertEquals(View.INVISIBLE, first.findViewById(R.id.user_single_online_icon).getVisibility());
        assertEquals("Ann +15550101", text(second, R.id.user_single_name) + " " + text(second, R.id.messageTextView));
        assertEquals(View.VISIBLE, second.findViewById(R.id.user_single_online_icon).getVisibility());
        choose(a, first, 0);
        opened(a, Profile.class, "from_user_id", "u2");

        // Switches the same list to MissedCalls, where u1's is the only entry.
        a.findViewById(R.id.missed_calls).performClick();
        View missed = row(a, list, 0);
        assertEquals(1, ((android.support.v7.widget.RecyclerView) a.findViewById(list)).getAdapter().getItemCount());
        assertEquals("Ann", text(missed, R.id.user_single_name));
        // Option 1 opens ChatActivity for the row's user, and option 0 opens Profile.
        choose(a, missed, 1);
        opened(a, ChatActivity.class, "from_user_id", "u1");

        // Ann's row, recycled for another user's, must not take Ann's changes.
        for (int i = 10; i < 30; i++) {
            user("u" + i, "+155501" + i, "false");
            call("MissedCalls/" + me + "/u" + i, "-N" + i);
        }
        android.support.v7.widget.RecyclerView.ViewHolder ann = recycle(a, list, 0, 32);
        // Renaming u1 after its holder moved must leave the holder's text alone.
        db().child("Users/u1/name").setValue("Zed");
        idle();
        // The test expects adapter position p to show user u(p+9), because the added entries sort
        // after u1's: position 1 shows u10.
        String other = "u" + (ann.getAdapterPosition() + 9);
        // The added users have no name, so the name field shows their phone number.
        assertEquals(value("Users/" + other + "/phone"), text(ann.itemView, R.id.user_single_name));
        choose(a, ann.itemView, 0);
        opened(a, Profile.class, "from_user_id", other);
        // Stops the second client and the service so their listeners do not run into other tests.
        u1.terminate();
        service.onDestroy();
    }
}
