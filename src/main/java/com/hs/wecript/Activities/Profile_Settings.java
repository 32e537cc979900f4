/*
 * Loads the current name once into the text field and, on Save, writes the field back to the same
 * node and closes the screen. Both steps use mNameRef, which is built from the signed-in uid, so
 * the current user must be non-null when onCreate runs.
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.hs.wecript.R;

/**
 * Edits the signed-in user's name, Users/<me>/name.
 */
public class Profile_Settings extends AppCompatActivity {

    private Toolbar mToolbar;
    private EditText mName;
    private Button mSaveButton;
    private DatabaseReference mNameRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile__settings);

        mToolbar = (Toolbar) findViewById(R.id.profile_settings_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Edit profile");

        mName = (EditText) findViewById(R.id.settings_name);
        mSaveButton = (Button) findViewById(R.id.settings_save);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        mNameRef = FirebaseDatabase.getInstance().getReference().child("Users").child(uid).child("name");

        // A single read, not a live one: a change made elsewhere while the screen is open does not
        // refresh the field. If no name exists, the field stays empty.
        mNameRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    mName.setText(dataSnapshot.getValue().toString());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = mName.getText().toString();
                // An empty field blocks the save, so this screen cannot remove a name; it can only
                // replace one.
                if (TextUtils.isEmpty(name)) {
                    mName.setError("Enter name");
                    mName.requestFocus();
                } else {
                    // setValue replaces the whole name node with the typed string.
                    mNameRef.setValue(name);
                    // Closes as soon as the write is queued, without waiting for the server to
                    // confirm it.
                    finish();
                }
            }
        });
    }
}
