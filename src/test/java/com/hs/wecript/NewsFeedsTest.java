/*
 * Checks the news feed list on MainActivity and holds list helpers that the other tests reuse. The
 * shared helpers lay a RecyclerView out at a fixed size to reach one row or force a holder to be
 * reused, read a row's text, check the next started activity, and write a post under a push key.
 * The test seeds posts of different ages, then checks on-screen order, authors, time labels, like
 * and comment counts, the delete button, each row action, and that a recycled row ignores changes
 * to its former post.
 */
package com.hs.wecript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.hs.wecript.Activities.Comments;
import com.hs.wecript.Activities.CreatNewsFeeds;
import com.hs.wecript.Activities.Profile;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class NewsFeedsTest extends AppTest {

    /** Lays the list out on a tall screen (a post's picture is as high as wide) and gives the row at adapter position i. */
    static View row(Activity a, int list, int i) {
        // Idling first lets pending database callbacks reach the adapter before the layout.
        idle();
        RecyclerView rv = (RecyclerView) a.findViewById(list);
        // At 320 wide, each picture is 320 high, so a 4000 high list lays out every row of the
        // small feed. `findViewHolderForAdapterPosition` returns null for rows not laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 320, 4000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Lays the list out 200 high from row i, then scrolls by dy until row i's holder shows a row past i; returns that holder. */
    static RecyclerView.ViewHolder recycle(Activity a, int list, int i, int dy) {
        idle();
        RecyclerView rv = (RecyclerView) a.findViewById(list);
        // Scrolling to row i before a short 200 high layout keeps row i on screen, so its holder
        // can be found.
        rv.scrollToPosition(i);
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 320, 200);
        rv.getRecycledViewPool().clear();
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
        // dy may be negative to scroll up, as when newer rows sit above. The loop gives up after
        // 99 scrolls and returns the holder whatever its position.
        for (int n = 0; n < 99 && holder.getAdapterPosition() <= i; n++) rv.scrollBy(0, dy);
        return holder;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void opened(Activity a, Class<?> screen, String extra, String value) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Passing a null extra skips the extra check, for screens opened without one.
        if (extra != null) assertEquals(value, intent.getStringExtra(extra));
    }

    static String post(String by, long at) {
        // The push key is also stored as `newsfeed_id`, and `posted_at` is a long in milliseconds,
        // so posts can be ordered by it.
        DatabaseReference p = db().child("NewsFeeds").push();
        p.child("newsfeed_id").setValue(p.getKey());
        p.child("postedby_userid").setValue(by);
        p.child("post_description").setValue("post at " + at);
        p.child("posted_at").setValue(at);
        return p.getKey();
    }

    @Test
    public void feedShowsPostsNewestFirstAndActsOnThem() {
        String me = signIn("+15550100");
        db().child("Users/o1/phone").setValue("+15550101");
        db().child("Users/o1/name").setValue("Olga");
        db().child("Users/o1/profile_image").setValue("null");
        long now = System.currentTimeMillis();
        // Three ages give three time labels: a day in 2020 shows as a date, a day ago shows
        // "Yesterday", and now shows the clock time.
        String old = post("o1", new GregorianCalendar(2020, 0, 2, 12, 0).getTimeInMillis());
        post("o1", now - 86400000L);
        String mine = post(me, now);
        db().child("NewsFeeds/" + old + "/Likes/o1").setValue("Like");
        db().child("NewsFeeds/" + old + "/Likes/o2").setValue("Like");
        db().child("NewsFeeds/" + old + "/CommentsCounts/c1/message").setValue("hi");
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Opening the main screen marks my user online with the string "true".
        assertEquals("true", value("Users/" + me + "/online"));

        int list = R.id.newslist;
        // My newest post is adapter position 2 yet lies on top, so the list shows adapter
        // positions in reverse order.
        View top = row(a, list, 2), oldRow = row(a, list, 0);
        assertTrue(top.getTop() < row(a, list, 1).getTop() && row(a, list, 1).getTop() < oldRow.getTop());
        // My user has no name, so the author field shows the phone number.
        assertEquals("+15550100", text(top, R.id.itemAuthor));
        assertEquals("post at " + now, text(top, R.id.itemPost));
        assertEquals(new SimpleDateFormat("hh:mm a").format(now), text(top, R.id.itemTimeAgo));
        assertEquals(View.VISIBLE, top.findViewById(R.id.delete).getVisibility());
        assertEquals("Yesterday", text(row(a, list, 1), R.id.itemTimeAgo));
        assertEquals("Olga", text(oldRow, R.id.itemAuthor));
        assertEquals("2020-01-02", text(oldRow, R.id.itemTimeAgo));
        // The old post has likes from o1 and o2 and one comment node, giving "2 1".
        assertEquals("2 1", text(oldRow, R.id.commentLikesCount) + " " + text(oldRow, R.id.commentsCount));
        assertEquals(View.GONE, oldRow.findViewById(R.id.delete).getVisibility());

        // Liking the post adds my entry under Likes, so the count goes from 2 to 3.
        oldRow.findViewById(R.id.commentLikeimage).performClick();
        idle();
        assertEquals("Like", value("NewsFeeds/" + old + "/Likes/" + me));
        assertEquals("3", text(row(a, list, 0), R.id.commentLikesCount));

        row(a, list, 0).findViewById(R.id.comments).performClick();
        opened(a, Comments.class, "postid", old);
        row(a, list, 0).findViewById(R.id.itemAuthorPhoto).performClick();
        opened(a, Profile.class, "from_user_id", "o1");
        a.findViewById(R.id.fabnews).performClick();
        opened(a, CreatNewsFeeds.class, null, null);

        // Delete on my own row removes the whole post node.
        row(a, list, 2).findViewById(R.id.delete).performClick();
        idle();
        assertNull(value("NewsFeeds/" + mine));

        // My post's row, recycled for Olga's newer posts, must not take my post's changes back.
        String again = post(me, now);
        // Nine more posts by o1 at the same time as mine give enough rows to scroll my row off
        // screen.
        for (int i = 0; i < 9; i++) post("o1", now);
        // Scrolling up by 32 at a time moves my post's holder onto a later adapter position, which
        // here is one of o1's posts.
        RecyclerView.ViewHolder holder = recycle(a, list, 2, -32);
        // A like on my re-posted post must not reach the holder now showing o1's post, so its
        // author and delete button stay o1's.
        db().child("NewsFeeds/" + again + "/Likes/o1").setValue("Like");
        idle();
        assertEquals("Olga", text(holder.itemView, R.id.itemAuthor));
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.delete).getVisibility());
    }
}
