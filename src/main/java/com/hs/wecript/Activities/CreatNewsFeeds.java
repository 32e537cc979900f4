/*
 * When Post is pressed, builds one post map from the two text fields, writes it as a new child of
 * NewsFeeds and closes the screen. The key is generated first, so the same key names the node and
 * is also stored inside the post as newsfeed_id.
 */
package com.hs.wecript.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.hs.wecript.R;

import java.util.HashMap;

/**
 * Writes a new post under NewsFeeds: a description (required) and an optional image link.
 */
public class CreatNewsFeeds extends AppCompatActivity {

    private Toolbar mToolbar;
    private EditText mDescription;
    private EditText mImageLink;
    private Button mPostButton;
    private DatabaseReference mRootRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creat_news_feeds);

        mToolbar = (Toolbar) findViewById(R.id.creat_news_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("New post");

        mDescription = (EditText) findViewById(R.id.news_description);
        mImageLink = (EditText) findViewById(R.id.news_image_link);
        mPostButton = (Button) findViewById(R.id.news_post);

        mRootRef = FirebaseDatabase.getInstance().getReference();

        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String description = mDescription.getText().toString();
                String image = mImageLink.getText().toString();

                // An empty description blocks the write and keeps the screen open. The image field
                // is not checked here.
                if (TextUtils.isEmpty(description)) {
                    mDescription.setError("Enter description");
                    mDescription.requestFocus();
                } else {
                    // getKey() creates a unique, time-ordered key on the device and writes nothing
                    // yet. Readers such as Comments use this id to find the node at
                    // NewsFeeds/<postid>.
                    String key = mRootRef.child("NewsFeeds").push().getKey();

                    HashMap<String, Object> newsMap = new HashMap<String, Object>();
                    newsMap.put("newsfeed_id", key);
                    newsMap.put("postedby_userid", FirebaseAuth.getInstance().getCurrentUser().getUid());
                    newsMap.put("post_description", description);
                    // When the link is empty, the key is left out entirely, so
                    // News.getNewsfeed_image() reads null for this post rather than "".
                    if (!TextUtils.isEmpty(image)) {
                        newsMap.put("newsfeed_image", image);
                    }
                    // The server replaces this with its time in milliseconds. News reads it back
                    // as a double.
                    newsMap.put("posted_at", ServerValue.TIMESTAMP);

                    mRootRef.child("NewsFeeds").child(key).setValue(newsMap);
                    // Closes as soon as the write is queued. A write that fails later is never
                    // reported on this screen.
                    finish();
                }
            }
        });
    }
}
