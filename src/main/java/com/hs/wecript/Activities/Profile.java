/*
 * Listens on Users/<uid> for the user named in the intent and updates the name, phone and picture
 * each time that record changes. The same listener keeps mName and mProfile current, and startCall
 * passes them, with the uid, to VoiceCall or VideoCall. If a button is pressed before the first
 * snapshot arrives, both extras are still null.
 */
package com.hs.wecript.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.hs.wecript.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Another user's profile (extra "from_user_id"): name (else phone), phone and picture, and the
 * buttons that call that user.
 */
public class Profile extends AppCompatActivity {

    private Toolbar mToolbar;
    private CircleImageView mProfileImage;
    private TextView mProfileName;
    private TextView mProfilePhone;
    private Button mVoiceCall;
    private Button mVideoCall;

    private DatabaseReference mRootRef;
    /**
     * The uid from the intent. It is the record watched below and the "userUID" passed to the call
     * screens.
     */
    private String mUserId;
    /**
     * The text shown as the name, and the "name" extra passed to the call screens.
     */
    private String mName;
    private String mProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        mToolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Profile");

        mProfileImage = (CircleImageView) findViewById(R.id.profile_image);
        mProfileName = (TextView) findViewById(R.id.profile_name);
        mProfilePhone = (TextView) findViewById(R.id.profile_phone);
        mVoiceCall = (Button) findViewById(R.id.profile_voice_call);
        mVideoCall = (Button) findViewById(R.id.profile_video_call);

        mUserId = getIntent().getStringExtra("from_user_id");
        mRootRef = FirebaseDatabase.getInstance().getReference();

        // Fires once with the current record and again on every later change for as long as the
        // activity lives.
        mRootRef.child("Users").child(mUserId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The phone is taken first and the name then overrides it. With only phone "123",
                // the title shows "123"; with name "Ana" as well, it shows "Ana" and the phone
                // line still shows "123".
                if (dataSnapshot.hasChild("phone")) {
                    String phone = dataSnapshot.child("phone").getValue().toString();
                    mProfilePhone.setText(phone);
                    mName = phone;
                }
                if (dataSnapshot.hasChild("name")) {
                    mName = dataSnapshot.child("name").getValue().toString();
                }
                // If the record has neither child, mName keeps its previous value, which is null
                // on the first snapshot.
                mProfileName.setText(mName);

                if (dataSnapshot.hasChild("profile_image")) {
                    // Stored even when the value is "null", so a call started from here receives
                    // that string as its "profile" extra.
                    mProfile = dataSnapshot.child("profile_image").getValue().toString();
                    // The literal string "null" means no picture; the avatar stays.
                    if (!"null".equals(mProfile)) {
                        // The avatar is shown while the picture loads.
                        Picasso.with(Profile.this).load(mProfile).placeholder(R.drawable.avatar).into(mProfileImage);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        mVoiceCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCall(VoiceCall.class);
            }
        });

        mVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCall(VideoCall.class);
            }
        });
    }

    /**
     * Both call buttons go through here; only the target screen differs.
     */
    private void startCall(Class<?> callScreen) {
        Intent intent = new Intent(Profile.this, callScreen);
        intent.putExtra("userUID", mUserId);
        intent.putExtra("name", mName);
        intent.putExtra("profile", mProfile);
        startActivity(intent);
    }
}
