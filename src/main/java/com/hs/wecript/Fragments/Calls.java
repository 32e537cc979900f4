/*
 * Shows the signed-in user's call list from either Calls/<uid> or MissedCalls/<uid>, switched by
 * two tab-like buttons that also swap their backgrounds. Each list entry's key is treated as a
 * user id: the row attaches a live listener to Users/<id> and fills in name, phone, online dot and
 * picture from it, or blanks itself when that user has no phone field. Tapping a filled row opens
 * a dialog to open the profile or a chat, and both choices start CallingService first. Switching
 * lists replaces the adapter and cleans up the old one, and each row's listener is dropped when
 * its holder is rebound or recycled.
 */
package com.hs.wecript.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.hs.wecript.Activities.ChatActivity;
import com.hs.wecript.Activities.Profile;
import com.hs.wecript.Activities.SignUp;
import com.hs.wecript.Model.User;
import com.hs.wecript.R;
import com.hs.wecript.Service.CallingService;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class Calls extends Fragment {

    private RecyclerView mUsersList;

    /**
     * Root of the per-user profiles that the rows listen to.
     */
    private DatabaseReference UsersDatabase;

    private Toolbar toolbar;
    private Button allCalls;
    private Button missedCalls;
    private LinearLayoutManager mLayoutManager;
    private View mView;
    private FirebaseAuth mAuth;
    /**
     * Both lists are keyed under the signed-in user's uid; which one is shown depends on the last
     * button tapped.
     */
    private DatabaseReference mAllCalls;
    private DatabaseReference mMissedCalls;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_calls, container, false);

        toolbar = (Toolbar) mView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Calls");

        allCalls = (Button) mView.findViewById(R.id.all_Calls);
        missedCalls = (Button) mView.findViewById(R.id.missed_calls);

        UsersDatabase = FirebaseDatabase.getInstance().getReference().child("Users");

        mAuth = FirebaseAuth.getInstance();

        // Needs a signed-in user; if getCurrentUser() returns null, this line throws.
        mMissedCalls = FirebaseDatabase.getInstance().getReference().child("MissedCalls").child(mAuth.getCurrentUser().getUid());
        mAllCalls = FirebaseDatabase.getInstance().getReference().child("Calls").child(mAuth.getCurrentUser().getUid());

        mUsersList = (RecyclerView) mView.findViewById(R.id.callslist);
        mLayoutManager = new LinearLayoutManager(getContext());

        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // relayout on item changes.
        mUsersList.setHasFixedSize(true);
        mUsersList.setLayoutManager(mLayoutManager);
        // The all-calls list is shown first.
        RetriveCalls(mAllCalls);

        allCalls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button swaps both backgrounds so that only one appears selected, then
                // rebuilds the list on its own node.
                allCalls.setBackgroundResource(R.drawable.all_calls_background);
                missedCalls.setBackgroundResource(R.drawable.all_missed_calls);
                RetriveCalls(mAllCalls);
            }
        });

        missedCalls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the all-calls handler but for the missed-calls node, with the selected
                // and deselected drawables reversed.
                missedCalls.setBackgroundResource(R.drawable.missed_calls_select);
                allCalls.setBackgroundResource(R.drawable.all_calls_deselect);
                RetriveCalls(mMissedCalls);
            }
        });

        // Lets this fragment take part in the host activity's options menu.
        setHasOptionsMenu(true);

        return mView;
    }

    /**
     * Each tap builds a new adapter on the given node, and the RecyclerView's previous adapter is
     * cleaned up and replaced by it. Rows come in ascending callTime order, and entries without
     * callTime come first.
     */
    private void RetriveCalls(DatabaseReference db) {

        Query query = db.orderByChild("callTime");

        // The adapter's constructor requires the User model class, but each row is filled from its
        // own profile listener, not from the call entry's value.
        FirebaseRecyclerAdapter<User, CallsViewHolder> firebaseRecyclerAdapter =
                new FirebaseRecyclerAdapter<User, CallsViewHolder>(
                        User.class,
                        R.layout.user_single_layout3,
                        CallsViewHolder.class,
                        query
                ) {

                    @Override
                    protected void populateViewHolder(final CallsViewHolder viewHolder, User model, int position) {

                        // The call entry's key is the other user's id; for example, an entry
                        // Calls/<me>/<abc> makes this row show Users/<abc>.
                        final String user_id = getRef(position).getKey();

                        // A recycled view holder stops listening to the user of the row it
                        // showed before.
                        onViewRecycled(viewHolder);

                        if (user_id != null) {

                            // A persistent listener, so the row updates whenever that user's
                            // profile changes. The holder keeps it until it is bound again or
                            // recycled.
                            viewHolder.userRef = UsersDatabase.child(user_id);
                            viewHolder.userListener = viewHolder.userRef.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    // Only a profile with a phone field is shown; otherwise the
                                    // else branch blanks the row.
                                    if (dataSnapshot.hasChild("phone")) {

                                        // The display name falls back to the phone number when no
                                        // name is stored.
                                        if (dataSnapshot.hasChild("name")) {
                                            String userName = dataSnapshot.child("name").getValue().toString();

                                            viewHolder.setName(userName);
                                        } else {

                                            String userPhone = dataSnapshot.child("phone").getValue().toString();

                                            viewHolder.setName(userPhone);

                                        }

                                        if (dataSnapshot.hasChild("online")) {

                                            String userOnline = dataSnapshot.child("online").getValue().toString();
                                            viewHolder.setUserOnline(userOnline);

                                        } else {

                                            // A missing online field hides the dot, the same as
                                            // "false".
                                            viewHolder.setUserOnline("false");

                                        }

                                        String userPhone = dataSnapshot.child("phone").getValue().toString();
                                        // The row's second line always shows the phone number.
                                        viewHolder.setStatus(userPhone);

                                        // profile_image must exist whenever phone does, since
                                        // getValue() is null for a missing child and toString()
                                        // throws. The literal string "null" marks no picture, and
                                        // in that case the image view is left as it was.
                                        String userThumb = dataSnapshot.child("profile_image").getValue().toString();
                                        if (!userThumb.equals("null")) {
                                            viewHolder.setImage(userThumb, getContext());
                                        }

                                        // Set again on each profile change. It captures user_id,
                                        // so the dialog acts on this row's user.
                                        viewHolder.view.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                // Order matters: in the handler below, index 0 opens
                                                // the profile and index 1 opens the chat.
                                                CharSequence options[] = new CharSequence[]{"Open Profile", "Send Message"};

                                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                                builder.setTitle("Select Options");
                                                builder.setItems(options, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {

                                                        //Click Event for each item.
                                                        if (i == 0) {

                                                            // CallingService is started before either screen
                                                            // opens.
                                                            Intent service = new Intent(getContext(), CallingService.class);
                                                            getContext().startService(service);
                                                            Intent profileIntent = new Intent(getContext(), Profile.class);
                                                            // Both screens receive the row's user id in the
                                                            // from_user_id extra.
                                                            profileIntent.putExtra("from_user_id", user_id);
                                                            startActivity(profileIntent);

                                                        }

                                                        if (i == 1) {

                                                            Intent service = new Intent(getContext(), CallingService.class);
                                                            getContext().startService(service);
                                                            Intent chatIntent = new Intent(getContext(), ChatActivity.class);
                                                            chatIntent.putExtra("from_user_id", user_id);
                                                            startActivity(chatIntent);

                                                        }
                                                    }
                                                });

                                                builder.show();

                                            }
                                        });

                                    } else {

                                        // A null image cancels any pending load and shows the
                                        // avatar placeholder.
                                        viewHolder.setName("");
                                        viewHolder.setStatus("");
                                        viewHolder.setImage(null, getContext());
                                        // Removes any tap handler left from a previous row.
                                        viewHolder.view.setOnClickListener(null);

                                    }

                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }

                    }

                    @Override
                    public void onViewRecycled(CallsViewHolder viewHolder) {
                        if (viewHolder.userListener != null) {
                            viewHolder.userRef.removeEventListener(viewHolder.userListener);
                            viewHolder.userListener = null;
                        }
                    }
                };

        // The replaced adapter stops listening to the call entries.
        if (mUsersList.getAdapter() != null) {
            ((FirebaseRecyclerAdapter) mUsersList.getAdapter()).cleanup();
        }
        mUsersList.setAdapter(firebaseRecyclerAdapter);

    }

    /**
     * Opens the sign-up screen and finishes the host activity, so back navigation does not return
     * here.
     */
    private void sendToStart() {

        Intent startIntent = new Intent(getContext(), SignUp.class);
        startActivity(startIntent);
        getActivity().finish();

    }

    /**
     * Holds the row view plus the profile listener bound to it, so the adapter can detach that
     * listener later.
     */
    public static class CallsViewHolder extends RecyclerView.ViewHolder {

        View view;

        // The user's profile reference and listener of the row shown now.
        DatabaseReference userRef;
        ValueEventListener userListener;

        public CallsViewHolder(View itemView) {
            super(itemView);

            view = itemView;

        }

        /**
         * Looks the view up on every call; setName, setStatus and setImage each write one field of
         * the row layout.
         */
        public void setName(String name) {

            TextView usersNameView = (TextView) view.findViewById(R.id.user_single_name);
            usersNameView.setText(name);

        }

        public void setStatus(String status) {

            TextView usersStatusView = (TextView) view.findViewById(R.id.messageTextView);
            usersStatusView.setText(status);

        }

        public void setImage(String image, Context context) {

            CircleImageView circleImage = (CircleImageView) view.findViewById(R.id.user_single_image);

            // Picasso loads asynchronously into the circular image and shows the avatar drawable
            // while the load is pending.
            Picasso.with(context).load(image).placeholder(R.drawable.avatar).into(circleImage);

        }

        public void setUserOnline(String online_status) {

            ImageView userOnlineView = (ImageView) view.findViewById(R.id.user_single_online_icon);

            // Only the exact string "true" shows the dot. INVISIBLE keeps the icon's space, so the
            // row layout does not shift.
            if (online_status.equals("true")) {

                userOnlineView.setVisibility(View.VISIBLE);

            } else {

                userOnlineView.setVisibility(View.INVISIBLE);

            }

        }
    }
}
