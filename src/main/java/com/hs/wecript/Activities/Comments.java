package com.hs.wecript.Activities;

import com.google.firebase.database.DatabaseReference;

/**
 * A post's comments (extra "postid"): the chat screen on NewsFeeds/<postid>/CommentsCounts, the
 * node whose children the feed counts.
 */
public class Comments extends ChatActivity {

    @Override
    protected DatabaseReference messagesRef() {
        // The parent's messagesRef() is not called here, so opening comments writes no contacts.
        String postId = getIntent().getStringExtra("postid");
        return mRootRef.child("NewsFeeds").child(postId).child("CommentsCounts");
    }
}
