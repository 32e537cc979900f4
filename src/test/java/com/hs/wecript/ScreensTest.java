/*
 * Walks through the main screen and the screens it opens. Each test seeds Firebase through `db()`
 * and reads the result back through `value()`. Helpers open a screen with one string extra, read a
 * list's texts in on-screen order, report the fragment in `main_container`, and write a post
 * shaped as CreatNewsFeeds stores it. Several tests sign in twice so that a second user exists.
 * For example, a chat written by one user is read back by the other, and a name edited by one
 * shows in the other's call log.
 */
package com.hs.wecript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hs.wecript.Activities.*;
import com.hs.wecript.Fragments.Calls;
import com.hs.wecript.Fragments.NewsFeeds;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The main screen and the screens it leads to: profile, chat, group chat, comments, new post, edit name. */
public class ScreensTest extends AppTest {

    /**
     * The extra goes on a bare intent. Tests that need no extra pass "" as both key and value.
     */
    static <T extends Activity> T start(Class<T> screen, String key, String value) {
        return open(screen, new Intent().putExtra(key, value));
    }

    /** The texts of the list's rows, top to bottom on screen. */
    static List<String> rows(Activity a, int list, int text) {
        RecyclerView rv = (RecyclerView) a.findViewById(list);
        // Idles and lays out twice, so rows whose data arrived during the first layout are bound
        // and placed by the second.
        for (int pass = 0; pass < 2; pass++) {
            idle();
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 1920);
        }
        idle();
        List<View> views = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) views.add(rv.getChildAt(i));
        // Sorts by each row's top, because child order need not match screen order, as in a list
        // drawn in reverse.
        Collections.sort(views, (x, y) -> x.getTop() - y.getTop());
        List<String> out = new ArrayList<>();
        for (View v : views) out.add(((TextView) v.findViewById(text)).getText().toString());
        return out;
    }

    static Object shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** An older post, as CreatNewsFeeds writes it. */
    static void post(String key, String by) {
        Map<String, Object> news = new HashMap<>();
        news.put("newsfeed_id", key);
        news.put("postedby_userid", by);
        news.put("post_description", "old post");
        // A `posted_at` of 1 ms is older than any post created during the test. The idle lets open
        // listeners see the new post.
        news.put("posted_at", 1L);
        db().child("NewsFeeds").child(key).setValue(news);
        idle();
    }

    @Test
    public void signedInStartShowsFeedCallsAndMenu() throws Exception {
        signIn("+15550001");
        // The main screen is built from the intent that the launcher screen started while signed
        // in.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(StartTest.launch())).setup().get();
        idle();
        assertTrue(shown(main) instanceof NewsFeeds);
        click(main, R.id.btn_calls);
        assertTrue(shown(main) instanceof Calls);
        click(main, R.id.btn_news);
        assertTrue(shown(main) instanceof NewsFeeds);

        shadowOf(main).clickMenuItem(R.id.main_settings);
        assertEquals(Settings.class.getName(), next(main).getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.main_my_profile);
        assertEquals(MyProfile.class.getName(), next(main).getComponent().getClassName());
        // Push keys sort by creation time. A key taken before the menu click must therefore sort
        // below the group id the menu passes on, showing that the menu made a fresh key.
        String before = db().child("Group_Metadata").push().getKey();
        shadowOf(main).clickMenuItem(R.id.main_new_group);
        Intent group = next(main);
        assertEquals(SelectGroup_Members.class.getName(), group.getComponent().getClassName());
        assertTrue(group.getStringExtra("from_user_id").compareTo(before) > 0);
    }

    @Test
    public void profileShowsNameElsePhoneAndCalls() {
        String other = signIn("+15550002");
        // The profile shown is the signed-in user's own. With no name set, the name field falls
        // back to the phone number until a name is written.
        Profile profile = start(Profile.class, "from_user_id", other);
        TextView name = (TextView) profile.findViewById(R.id.profile_name);
        assertEquals("+15550002", name.getText().toString());
        assertEquals("+15550002", ((TextView) profile.findViewById(R.id.profile_phone)).getText().toString());
        db().child("Users").child(other).child("name").setValue("Bob");
        idle();
        assertEquals("Bob", name.getText().toString());

        // Both call buttons must pass the profile's uid, its current name and "null" as the
        // picture.
        for (Class<?> screen : new Class<?>[]{VoiceCall.class, VideoCall.class}) {
            click(profile, screen == VoiceCall.class ? R.id.profile_voice_call : R.id.profile_video_call);
            Intent call = next(profile);
            assertEquals(screen.getName(), call.getComponent().getClassName());
            assertEquals(other, call.getStringExtra("userUID"));
            assertEquals("Bob", call.getStringExtra("name"));
            assertEquals("null", call.getStringExtra("profile"));
        }
    }

    @Test
    public void chatListsSentMessagesForBothUsers() {
        String other = signIn("+15550002");
        // The second signIn creates another user and leaves it signed in. The first uid becomes
        // the chat partner.
        String me = signIn("+15550001");
        ChatActivity chat = start(ChatActivity.class, "from_user_id", other);
        click(chat, R.id.chat_send);
        // Sending an empty input sets an error on the field instead of sending.
        assertNotNull(((EditText) chat.findViewById(R.id.chat_message_input)).getError());
        type(chat, R.id.chat_message_input, "hi");
        click(chat, R.id.chat_send);
        type(chat, R.id.chat_message_input, "how are you");
        click(chat, R.id.chat_send);
        List<String> expected = Arrays.asList("hi", "how are you");
        assertEquals(expected, rows(chat, R.id.messages_list, R.id.message_text));
        assertEquals(Collections.nCopies(2, "+15550001"), rows(chat, R.id.messages_list, R.id.message_sender));

        // Signed in as the other user, the chat opened with the first user shows the same two
        // messages.
        signIn("+15550002");
        ChatActivity theirs = start(ChatActivity.class, "from_user_id", me);
        assertEquals(expected, rows(theirs, R.id.messages_list, R.id.message_text));
    }

    @Test
    public void groupMessagesAndCommentsGoUnderTheirNodes() {
        String me = signIn("+15550001");
        // The group id "g1" is passed through the `from_user_id` extra.
        GroupWindow group = start(GroupWindow.class, "from_user_id", "g1");
        type(group, R.id.chat_message_input, "hello group");
        click(group, R.id.chat_send);
        Map<?, ?> messages = (Map<?, ?>) value("Group_Metadata/g1/Messages");
        assertEquals("hello group", ((Map<?, ?>) messages.values().iterator().next()).get("message"));

        post("p1", me);
        // The main screen stays open, so its feed row's comment count can be read after each new
        // comment.
        MainActivity main = start(MainActivity.class, "", "");
        Comments comments = start(Comments.class, "postid", "p1");
        for (String count : new String[]{"1", "2"}) {
            type(comments, R.id.chat_message_input, "comment " + count);
            click(comments, R.id.chat_send);
            // Each comment raises the count on the single feed row: 1, then 2.
            assertEquals(count, rows(main, R.id.newslist, R.id.commentsCount).get(0));
        }
    }

    @Test
    public void newPostIsStoredAndTopsTheFeed() {
        String me = signIn("+15550001");
        // Seeds one older post, so that ordering in the feed and the unchanged count after a
        // failed post can be checked.
        post(db().child("NewsFeeds").push().getKey(), me);
        CreatNewsFeeds create = start(CreatNewsFeeds.class, "", "");
        click(create, R.id.news_post);
        assertNotNull(((EditText) create.findViewById(R.id.news_description)).getError());
        // An empty description sets an error, stores nothing and keeps the screen open.
        assertEquals(1, ((Map<?, ?>) value("NewsFeeds")).size());
        assertFalse(create.isFinishing());

        type(create, R.id.news_description, "fresh post");
        click(create, R.id.news_post);
        assertTrue(create.isFinishing());
        @SuppressWarnings("unchecked") Map<String, ?> feeds = (Map<String, ?>) value("NewsFeeds");
        assertEquals(2, feeds.size());
        // The newest push key is the largest, so `Collections.max` picks the post just created.
        String key = Collections.max(feeds.keySet());
        Map<?, ?> news = (Map<?, ?>) feeds.get(key);
        assertEquals(key, news.get("newsfeed_id"));
        assertEquals(me, news.get("postedby_userid"));
        assertEquals("fresh post", news.get("post_description"));
        assertTrue(news.get("posted_at") instanceof Long);
        // No picture was chosen, so the post is stored without an image field.
        assertFalse(news.containsKey("newsfeed_image"));
        MainActivity main = start(MainActivity.class, "", "");
        assertEquals(Arrays.asList("fresh post", "old post"), rows(main, R.id.newslist, R.id.itemPost));
    }

    @Test
    public void editedNameShowsInFeedAndCallLog() {
        String other = signIn("+15550002");
        String me = signIn("+15550001");
        post("p1", me);
        // A Calls entry for me under the other user's uid, so their calls list shows my row.
        db().child("Calls").child(other).child(me).child("callTime").setValue(1L);
        Profile_Settings edit = start(Profile_Settings.class, "", "");
        click(edit, R.id.settings_save);
        assertNotNull(((EditText) edit.findViewById(R.id.settings_name)).getError());
        // An empty name sets an error and writes nothing.
        assertNull(value("Users/" + me + "/name"));
        assertFalse(edit.isFinishing());

        type(edit, R.id.settings_name, "Alice");
        click(edit, R.id.settings_save);
        assertEquals("Alice", value("Users/" + me + "/name"));
        assertTrue(edit.isFinishing());
        MainActivity main = start(MainActivity.class, "", "");
        // The feed row for my post shows the new name instead of my phone number.
        assertEquals(Collections.singletonList("Alice"), rows(main, R.id.newslist, R.id.itemAuthor));

        signIn("+15550002");
        main = start(MainActivity.class, "", "");
        click(main, R.id.btn_calls);
        // After switching to the other user, their calls list shows my row under the new name.
        assertEquals(Collections.singletonList("Alice"), rows(main, R.id.callslist, R.id.user_single_name));
    }
}
