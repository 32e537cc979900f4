package com.hs.wecript.Activities;

import com.google.firebase.database.DatabaseReference;

/**
 * A group's chat (extra "from_user_id" = the group key): the chat screen on
 * Group_Metadata/<gid>/Messages.
 */
public class GroupWindow extends ChatActivity {

    @Override
    protected DatabaseReference messagesRef() {
        // The group key arrives under the same extra name the chat uses for the other user.
        String groupId = getIntent().getStringExtra("from_user_id");
        return mRootRef.child("Group_Metadata").child(groupId).child("Messages");
    }
}
