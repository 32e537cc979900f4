/*
 * Lets the signed-in user pick members from their contacts and adds them to a group whose id
 * arrives in the launching intent. A FirebaseRecyclerAdapter lists the keys under the user's
 * Contcts node, and each row attaches a live listener on the matching Users entry to show name,
 * phone and image. Tapping a row toggles its id in mapOfKeys, which the create button later walks
 * to write membership records for each chosen user and the current user before opening
 * GroupWindow. onStart and onStop keep the user's online field current, and the adapter is rebuilt
 * on each start.
 */
package com.hs.wecript.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.hs.wecript.Model.User;
import com.hs.wecript.R;
import com.hs.wecript.Service.CallingService;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

public class SelectGroup_Members extends AppCompatActivity {
    private ImageView select;
    /**
     * Ids of the selected contacts. Only the keys matter, since every value put is true. The map
     * is created once in onCreate, so selections survive the adapter being rebuilt in each
     * onStart.
     */
    private Map<String, Boolean> mapOfKeys;
    private Toolbar mToolbar;
    private DatabaseReference mFriendsDatabase;
    private DatabaseReference mDatabase;
    String mCurrentUser;
    private RecyclerView mUsersList;
    private LinearLayoutManager mLayoutManager;
    private DatabaseReference UsersDatabase;
    private ImageButton groupCreat;
    private FirebaseAuth mAuth;
    private ProgressDialog mprogressDialog;
    private DatabaseReference mRootRef;
    private String mGroupId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_group__members);

        mUsersList = (RecyclerView) findViewById(R.id.userlistCreatGroup);
        UsersDatabase = FirebaseDatabase.getInstance().getReference().child("Users");
        // keepSynced keeps this node, and the two marked below, cached and updated locally even
        // while no listener is attached.
        UsersDatabase.keepSynced(true);

        mLayoutManager = new LinearLayoutManager(this);
        mUsersList.setHasFixedSize(true);
        mUsersList.setLayoutManager(mLayoutManager);
        mToolbar = (Toolbar) findViewById(R.id.addmember_bar);
        groupCreat = (ImageButton)findViewById(R.id.fabCreatMemberGroup);
        // The "from_user_id" extra holds the group id here. It names the Group_Metadata node and
        // is passed on to GroupWindow under the same key.
        mGroupId=getIntent().getStringExtra("from_user_id");

        mDatabase = FirebaseDatabase.getInstance().getReference().child("Group_Metadata").child(mGroupId);
        mDatabase.keepSynced(true);


        mAuth = FirebaseAuth.getInstance();
        // getCurrentUser() must be non-null: this screen, like onStart and onStop, assumes a
        // signed-in user.
        mCurrentUser = mAuth.getCurrentUser().getUid();
        // Each child key under the current user's Contcts node is taken as a contact's user id and
        // looked up under Users.
        mFriendsDatabase = FirebaseDatabase.getInstance().getReference().child("Users").child(mCurrentUser).child("Contcts");
        mFriendsDatabase.keepSynced(true);


        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Add Members");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mapOfKeys = new HashMap<String, Boolean>();

        mprogressDialog = new ProgressDialog(this);
        mprogressDialog.setMessage("Creating Group.....");
        mprogressDialog.setCanceledOnTouchOutside(false);


    }
    @Override
    protected void onStart() {
        // Each start launches CallingService and sets online to "true"; onStop replaces it with
        // the server time.
        Intent service = new Intent(SelectGroup_Members.this, CallingService.class);
        startService(service);
        FirebaseUser mUser = mAuth.getCurrentUser();
        UsersDatabase.child(mUser.getUid()).child("online").setValue("true");
        super.onStart();

        // The adapter of an earlier start stops listening before a new one replaces it.
        if (mUsersList.getAdapter() != null) {
            ((FirebaseRecyclerAdapter) mUsersList.getAdapter()).cleanup();
        }
        // Builds a new adapter on each start, with one row per child of mFriendsDatabase, using
        // the user_single_layout2 row layout.
        FirebaseRecyclerAdapter<User, GroupViewHolder> firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<User, GroupViewHolder>(

                User.class,
                R.layout.user_single_layout2,
                GroupViewHolder.class,
                mFriendsDatabase

        )
        {
            @Override
            protected void populateViewHolder(final GroupViewHolder viewHolder, User model, int position) {

                // The row's key under Contcts serves as the contact's user id; the bound User
                // model is not read.
                final String user_id = getRef(position).getKey();

                // The check mark shows whether this row's user is selected, whatever the recycled
                // view showed before.
                viewHolder.view.findViewById(R.id.user_single_selected).setVisibility(mapOfKeys.containsKey(user_id) ? View.VISIBLE : View.GONE);
                // A recycled view holder stops listening to the user of the row it showed before.
                onViewRecycled(viewHolder);

                if (user_id != null) {
                    // addValueEventListener stays attached until the holder is bound again or
                    // recycled, so every profile change rebinds this row, and a new click listener
                    // replaces the old one.
                    viewHolder.userRef = UsersDatabase.child(user_id);
                    // The listener is stored on the holder so onViewRecycled can detach it when
                    // the row is rebound or recycled.
                    viewHolder.userListener = viewHolder.userRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {


                            if (dataSnapshot.hasChild("name")) {
                                String userName = dataSnapshot.child("name").getValue().toString();
                                viewHolder.setName(userName);
                            } else if (dataSnapshot.hasChild("phone")) {
                                // A profile with no "name" falls back to the phone value.
                                String userStatus = dataSnapshot.child("phone").getValue().toString();
                                viewHolder.setName(userStatus);
                            }
                            if (dataSnapshot.hasChild("phone")) {
                                String userStatus = dataSnapshot.child("phone").getValue().toString();
                                // The phone number is also shown as the row's second line, even
                                // when it already stands in for the name.
                                viewHolder.setStatus(userStatus);
                            }


                            if (dataSnapshot.hasChild("profile_image")) {
                                String userThumb = dataSnapshot.child("profile_image").getValue().toString();

                                // A stored text "null" means no image, so Picasso is skipped for
                                // that row.
                                if (!userThumb.equals("null")) {

                                    viewHolder.setImage(userThumb, SelectGroup_Members.this);
                                }
                            }


                            // Set inside onDataChange, so a row has no click handling until its
                            // user's data first arrives.
                            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    select = (ImageView) viewHolder.view.findViewById(R.id.user_single_selected);


                                    // Selection is read from the check mark's visibility in the
                                    // row view, which each bind sets from mapOfKeys.
                                    if (select.getVisibility() == View.GONE) {
                                        select.setVisibility(View.VISIBLE);
                                        // For example, tapping a row twice puts its id in the map
                                        // and then removes it, so the map ends up holding exactly
                                        // the rows left checked.
                                        mapOfKeys.put(user_id, true);
                                    }
                                    else {
                                        select.setVisibility(View.GONE);
                                        mapOfKeys.remove(user_id);
                                    }

                                }

                            });

                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }



                // This is set again on every bind, and each new listener replaces the last. It
                // reads mapOfKeys and mGroupId only when clicked, so which bind set it makes no
                // difference. The button gets its listener only here, once a row has been bound.
                groupCreat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        mprogressDialog.show();

                        // With nothing selected the loop does nothing, so no membership is
                        // written, not even for the current user, and GroupWindow still opens.
                        for (Map.Entry<String, Boolean> entry : mapOfKeys.entrySet()) {
                            String key = entry.getKey();

                            AddToGruop(key,mGroupId);
                        }

                        mprogressDialog.dismiss();

                        Intent newIntent = new Intent(SelectGroup_Members.this, GroupWindow.class);
                        newIntent.putExtra("from_user_id", mGroupId);
                        startActivity(newIntent);
                        // finish drops this screen, so Back from GroupWindow skips the member
                        // picker.
                        finish();
                    }
                });


            }

            @Override
            public void onViewRecycled(GroupViewHolder viewHolder) {
                // userRef is always set together with userListener, so it is non-null here.
                // Clearing the field makes a second call do nothing.
                if (viewHolder.userListener != null) {
                    viewHolder.userRef.removeEventListener(viewHolder.userListener);
                    viewHolder.userListener = null;
                }
            }

        };

        mUsersList.setAdapter(firebaseRecyclerAdapter);

    }

    private void AddToGruop(String user_id, String groupId) {


        // Both the chosen member and the current user get a Groups_members entry. The current
        // user's write repeats for every selected member with the same value, so one entry
        // results.
        mDatabase.child("Groups_members").child(user_id).child("Group_Id").setValue(groupId);
        mDatabase.child("Groups_members").child(mAuth.getCurrentUser().getUid()).child("Group_Id").setValue(groupId);




        // A child keyed "null" under Groups/<groupId> makes the group id appear as a key in each
        // user's Groups node.
        UsersDatabase.child(user_id).child("Groups").child(groupId).child("null").setValue("");
        UsersDatabase.child(mAuth.getCurrentUser().getUid()).child("Groups").child(groupId).child("null").setValue("");



    }

    @Override
    protected void onStop() {
        super.onStop();
        FirebaseUser mUser = mAuth.getCurrentUser();
        // ServerValue.TIMESTAMP is filled in by the server as milliseconds since the epoch when
        // the write lands.
        UsersDatabase.child(mUser.getUid()).child("online").setValue(ServerValue.TIMESTAMP);

    }

    /**
     * Holds the row view and the Users listener currently attached for that row.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {

        View view;
        DatabaseReference userRef;
        ValueEventListener userListener;

        public GroupViewHolder(View itemView) {
            super(itemView);

            view = itemView;
        }

        public void setName(String name){

            TextView usersNameView = (TextView) view.findViewById(R.id.user_single_name);
            usersNameView.setText(name);


        }

        public void setStatus(String status){

            TextView usersStatusView = (TextView) view.findViewById(R.id.user_single_status);
            usersStatusView.setText(status);


        }
        public void setImage(String image, Context ctx){

            CircleImageView Image = (CircleImageView) view.findViewById(R.id.user_single_image);
            // The avatar drawable is shown until Picasso finishes loading the image URL, and stays
            // if the load fails.
            Picasso.with(ctx).load(image).placeholder(R.drawable.avatar).into(Image);


        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
