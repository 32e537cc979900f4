/*
 * Fills the signed-in user's contacts, opens the group member picker for group g1, and checks its
 * rows, its selection marks and what its create button writes. Chats with u1 and u2 make them
 * contacts, u3 has no profile, and v10 to v29 make the list long enough to scroll. Rows are found
 * by position, so the test depends on the list's order. Only the picked contacts and the signed-in
 * user may become members, and stopping the screen must turn the online value from "true" into a
 * Long.
 */
package com.hs.wecript;

import static com.hs.wecript.NewsFeedsTest.opened;
import static com.hs.wecript.NewsFeedsTest.recycle;
import static com.hs.wecript.NewsFeedsTest.row;
import static com.hs.wecript.NewsFeedsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.hs.wecript.Activities.ChatActivity;
import com.hs.wecript.Activities.GroupWindow;
import com.hs.wecript.Activities.SelectGroup_Members;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SelectGroupMembersTest extends AppTest {

    @Test
    public void tappedContactsBecomeMembersOfTheNewGroup() {
        String me = signIn("+15550100");
        CallsLogTest.user("u1", "+15550101", "true");
        // Only u1 gets a name: its row should show it, while u2's row falls back to its phone
        // number.
        db().child("Users/u1/name").setValue("Ann");
        CallsLogTest.user("u2", "+15550102", "true");
        // Chatting makes contacts, of both users.
        for (String uid : new String[]{"u1", "u2"}) open(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("from_user_id", uid));
        assertEquals(me, value("Users/u1/Contcts/" + me + "/uid"));
        // u3 has neither name nor phone yet; 20 more contacts make a list longer than the screen.
        db().child("Users/" + me + "/Contcts/u3/uid").setValue("u3");
        // Twenty filler users, v10 to v29, each with phone "+155502" plus i, so v29 gets
        // +15550229, the number checked at the last row.
        for (int i = 10; i < 30; i++) {
            CallsLogTest.user("v" + i, "+155502" + i, "true");
            db().child("Users/" + me + "/Contcts/v" + i + "/uid").setValue("v" + i);
        }
        ActivityController<SelectGroup_Members> screen = Robolectric.buildActivity(SelectGroup_Members.class,
                new Intent(app, SelectGroup_Members.class).putExtra("from_user_id", "g1")).setup();
        Activity a = screen.get();
        idle();
        assertEquals("true", value("Users/" + me + "/online"));

        int list = R.id.userlistCreatGroup;
        View ann = row(a, list, 0), other = row(a, list, 1);
        assertEquals("Ann", text(ann, R.id.user_single_name));
        assertEquals("+15550102", text(other, R.id.user_single_name));
        ann.performClick();
        other.performClick();
        assertEquals(View.VISIBLE, other.findViewById(R.id.user_single_selected).getVisibility());
        // A second tap on the same row clears its mark and leaves Ann's selection in place.
        other.performClick();
        assertEquals(View.VISIBLE, ann.findViewById(R.id.user_single_selected).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.user_single_selected).getVisibility());

        // Scrolled on a short screen, rows are reused: each shows and selects its own contact only.
        RecyclerView rv = (RecyclerView) a.findViewById(list);
        recycle(a, list, 0, 5000);
        // u1 is renamed while its row is off screen: a row reused for another contact must not
        // take the new name, nor keep the mark from Ann's tap.
        db().child("Users/u1/name").setValue("Anna");
        idle();
        for (int i = 0; i < rv.getChildCount(); i++) {
            assertNotEquals("Anna", text(rv.getChildAt(i), R.id.user_single_name));
            assertEquals(View.GONE, rv.getChildAt(i).findViewById(R.id.user_single_selected).getVisibility());
        }
        // Position 22 is v29: the contacts run by key, with u1, u2 and u3 at 0 to 2, then v10 to
        // v29 at 3 to 22.
        View last = rv.findViewHolderForAdapterPosition(22).itemView;
        assertEquals("+15550229", text(last, R.id.user_single_name));
        last.performClick();

        a.findViewById(R.id.fabCreatMemberGroup).performClick();
        idle();
        for (String uid : new String[]{"u1", "v29", me}) {
            assertEquals("g1", value("Group_Metadata/g1/Groups_members/" + uid + "/Group_Id"));
            assertNotNull(value("Users/" + uid + "/Groups/g1"));
        }
        // u2 was tapped twice, so it must get neither a member entry nor a group entry.
        assertNull(value("Group_Metadata/g1/Groups_members/u2"));
        assertNull(value("Users/u2/Groups"));
        opened(a, GroupWindow.class, "from_user_id", "g1");

        screen.pause().stop();
        idle();
        assertTrue(value("Users/" + me + "/online") instanceof Long);
    }
}
