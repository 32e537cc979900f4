/*
 * Shows a live message list read from the reference that messagesRef() returns, and appends new
 * entries to that same reference. onCreate must set mRootRef and mCurrentUserId before it calls
 * messagesRef(), because the subclasses Comments and GroupWindow build their reference from
 * mRootRef. The FirebaseRecyclerAdapter listens on that reference and fills one row per child;
 * each row first shows the sender uid, then a one-time Users lookup replaces it with a name or
 * phone. sendMessage pushes a {message, from, time} map, and the adapter displays it when the
 * database reports the new child.
 */
package com.hs.wecript.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.hs.wecript.Model.Message;
import com.hs.wecript.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Chat with another user (extra "from_user_id"). The messages are a list of {message, from, time}
 * under one reference, oldest first, with a text box and Send. GroupWindow and Comments reuse this
 * screen with their own reference (messagesRef()).
 */
public class ChatActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private RecyclerView mMessagesList;
    private EditText mChatMessage;
    private Button mSendButton;

    /**
     * Protected so overrides of messagesRef() can use them; both are set in onCreate just before
     * messagesRef() runs.
     */
    protected DatabaseReference mRootRef;
    protected String mCurrentUserId;
    /**
     * Chosen once per screen; the adapter reads from it and sendMessage writes to it, so a sent
     * message shows up in this same list.
     */
    private DatabaseReference mMessagesRef;
    /**
     * Holds a database listener for as long as it lives, which is why onDestroy calls cleanup().
     */
    private FirebaseRecyclerAdapter<Message, MessageViewHolder> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        mToolbar = (Toolbar) findViewById(R.id.chat_toolbar);
        setSupportActionBar(mToolbar);

        mMessagesList = (RecyclerView) findViewById(R.id.messages_list);
        mChatMessage = (EditText) findViewById(R.id.chat_message_input);
        mSendButton = (Button) findViewById(R.id.chat_send);

        mRootRef = FirebaseDatabase.getInstance().getReference();
        mCurrentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Must come after the two lines above: every override of messagesRef() reads mRootRef, and
        // this class's version also reads mCurrentUserId.
        mMessagesRef = messagesRef();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Push keys sort in creation order, so the list is oldest first; the newest stays in view.
        layoutManager.setStackFromEnd(true);
        mMessagesList.setLayoutManager(layoutManager);

        // Turns each child of mMessagesRef into a Message and binds it through populateViewHolder;
        // it keeps listening, so new pushes appear without a reload.
        mAdapter = new FirebaseRecyclerAdapter<Message, MessageViewHolder>(
                Message.class,
                R.layout.message_single_layout,
                MessageViewHolder.class,
                mMessagesRef
        ) {
            @Override
            protected void populateViewHolder(final MessageViewHolder viewHolder, Message model, int position) {

                viewHolder.setMessage(model.getMessage());
                // Shows the uid until the lookup below answers. Because row views are reused, this
                // call also clears a name left over from an earlier binding.
                viewHolder.setFrom(model.getFrom());

                // The sender is shown by name, else by phone.
                mRootRef.child("Users").child(model.getFrom()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // If the user record has neither child, the uid set above stays as the
                        // sender text.
                        if (dataSnapshot.hasChild("name")) {
                            viewHolder.setFrom(dataSnapshot.child("name").getValue().toString());
                        } else if (dataSnapshot.hasChild("phone")) {
                            viewHolder.setFrom(dataSnapshot.child("phone").getValue().toString());
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        };
        mMessagesList.setAdapter(mAdapter);

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });
    }

    /**
     * The reference the messages live under: Messages/<uid1>_<uid2>, the two uids sorted so both
     * users share it. Opening the chat makes the two users contacts of each other (Users/<uid>/Contcts,
     * the list New group offers).
     */
    protected DatabaseReference messagesRef() {
        String otherUserId = getIntent().getStringExtra("from_user_id");
        // Runs each time the chat opens. setValue replaces the whole child with the same one-entry
        // map, so repeat visits still leave one entry per pair.
        mRootRef.child("Users").child(mCurrentUserId).child("Contcts").child(otherUserId).setValue(Collections.singletonMap("uid", otherUserId));
        mRootRef.child("Users").child(otherUserId).child("Contcts").child(mCurrentUserId).setValue(Collections.singletonMap("uid", mCurrentUserId));
        String chatId;
        // compareTo orders the two uids by character, so both users get the same id. For example,
        // with uids "b7" and "a3", both sides compute "a3_b7".
        if (mCurrentUserId.compareTo(otherUserId) < 0) {
            chatId = mCurrentUserId + "_" + otherUserId;
        } else {
            chatId = otherUserId + "_" + mCurrentUserId;
        }
        return mRootRef.child("Messages").child(chatId);
    }

    private void sendMessage() {
        String message = mChatMessage.getText().toString();
        // Only a zero-length field is refused. Text made only of spaces is not empty by this test,
        // so it is sent.
        if (TextUtils.isEmpty(message)) {
            mChatMessage.setError("Enter message");
            mChatMessage.requestFocus();
        } else {
            Map<String, Object> messageMap = new HashMap<String, Object>();
            messageMap.put("message", message);
            messageMap.put("from", mCurrentUserId);
            // A placeholder that the server replaces with its own clock in milliseconds, so the
            // device clock never sets "time".
            messageMap.put("time", ServerValue.TIMESTAMP);

            // push() makes a key that sorts after every earlier one, which keeps the adapter's
            // list in send order.
            mMessagesRef.push().setValue(messageMap);
            // Cleared right after the write is queued, without waiting for the server to confirm
            // it.
            mChatMessage.setText("");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdapter.cleanup();
    }

    /**
     * The adapter creates holders by reflection from the class passed to it, so this class is
     * public and static with a public (View) constructor.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        View view;

        public MessageViewHolder(View itemView) {
            super(itemView);
            view = itemView;
        }

        public void setMessage(String message) {
            TextView messageView = (TextView) view.findViewById(R.id.message_text);
            messageView.setText(message);
        }

        public void setFrom(String from) {
            TextView fromView = (TextView) view.findViewById(R.id.message_sender);
            fromView.setText(from);
        }
    }
}
