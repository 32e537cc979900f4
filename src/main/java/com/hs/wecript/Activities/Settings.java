/*
 * Hosts a preference screen with four actions: profile editing, account deletion, an about page
 * and app sharing. Settings only installs SettingFragment into frame_setting and supplies
 * shareApp, which the fragment's share entry calls through a cast. The delete entry first runs
 * deleteOthers, which attaches chained Realtime Database listeners that remove the user's
 * MissedCalls and Calls nodes and their NewsFeeds posts. It then signs out and opens ReAuth, where
 * the account itself is deleted after phone re-verification. Each click handler returns false.
 */
package com.hs.wecript.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.hs.wecript.R;
import com.hs.wecript.Service.CallingService;

import dmax.dialog.SpotsDialog;

public class Settings extends AppCompatActivity   {


    DatabaseReference mRootRef;
    private SpotsDialog waitingdialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);


        Toolbar toolbar = (Toolbar) findViewById(R.id.settings);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        waitingdialog = new SpotsDialog(Settings.this);


        // The fragment's preferences then handle every action; the activity only contributes its
        // toolbar and shareApp.
        getFragmentManager().beginTransaction().replace(R.id.frame_setting, new SettingFragment()).commit();


        mRootRef = FirebaseDatabase.getInstance().getReference();
    }


    public static class SettingFragment extends PreferenceFragment {



        DatabaseReference mRootRef;
        private SpotsDialog waitingdialog;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The four keys looked up below must exist in this resource. findPreference returns
            // null for a missing key, and the setOnPreferenceClickListener call on it would then
            // throw.
            addPreferencesFromResource(R.xml.settings);


            mRootRef = FirebaseDatabase.getInstance().getReference();
            waitingdialog = new SpotsDialog(getActivity());

            findPreference("updateProfile");
            findPreference("about");
            findPreference("share");

            Preference updateProfile = findPreference("updateProfile");
            Preference deleteProfile = findPreference("deleteProfile");
            Preference about = findPreference("about");
            Preference share = findPreference("share");


            updateProfile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent=new Intent(preference.getContext(),Profile_Settings.class);
                    preference.getContext().startActivity(intent);

                    // Opening profile editing also starts CallingService, using the preference's
                    // context.
                    Intent service = new Intent(preference.getContext(), CallingService.class);
                    preference.getContext().startService(service);


                    // Returning false reports the click as not handled, so the framework continues
                    // its own handling, such as starting an intent declared on the preference.
                    return false;
                }
            });


            // Clears the user's call log and posts, signs out and opens ReAuth, where the account
            // is deleted after re-verification by phone.
            deleteProfile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {


                    // This throws if no user is signed in.
                    deleteOthers(FirebaseAuth.getInstance().getCurrentUser().getUid());

                    // deleteOthers only attaches listeners, and their callbacks run after this
                    // handler returns. Sign-out and the ReAuth launch therefore happen before any
                    // read or removal.
                    FirebaseAuth.getInstance().signOut();

                    // Started without finish, so Settings stays on the back stack beneath ReAuth.
                    startActivity(new Intent(getActivity(),ReAuth.class));

                    return false;

                }

            });


            about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {


                    // Opens a fixed web page through any app that handles ACTION_VIEW for it.
                    Uri uri = Uri.parse("http://chat-app.example/");
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    startActivity(intent);

                    return false;
                }
            });

            share.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    ((Settings)getActivity()).shareApp();

                    return false;
                }
            });





        }

        /**
         * Removes the user's MissedCalls and Calls entries and any NewsFeeds posts whose
         * postedby_userid equals userid. deleteProfile calls it before signing out.
         */
        private void deleteOthers(final String userid) {

            // Every addValueEventListener in this chain stays attached after firing, so each
            // removal below fires its own listener again with the updated data.
            mRootRef.child("MissedCalls").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // For example, when MissedCalls/<userid> exists it is removed. This listener
                    // then fires again without that child and takes the else branch, which handles
                    // Calls and NewsFeeds.
                    if (dataSnapshot.hasChild(userid)){

                        Toast.makeText(getActivity(), "Misscall", Toast.LENGTH_SHORT).show();
                        mRootRef.child("MissedCalls").child(userid).setValue(null);

                        // This branch clears only Calls/<userid>; the NewsFeeds scan comes from
                        // the re-fired MissedCalls listener reaching the else branch.
                        mRootRef.child("Calls").addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.hasChild(userid)){


                                    Toast.makeText(getActivity(), "call", Toast.LENGTH_SHORT).show();

                                    mRootRef.child("Calls").child(userid).setValue(null);



                                }

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                waitingdialog.dismiss();
                            }
                        });

                    }

                            else {

                        // Whether or not Calls holds userid, both branches go on to scan
                        // NewsFeeds; the first removes Calls/<userid> before doing so.
                        mRootRef.child("Calls").addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.hasChild(userid)){


                                    mRootRef.child("Calls").child(userid).setValue(null);

                                    mRootRef.child("NewsFeeds").addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {

                                                // Each post gets its own listener on its own node,
                                                // which checks that post's author.
                                                for (DataSnapshot ds : dataSnapshot.getChildren()) {



                                                    final String  newskeys = ds.getKey();


                                                    mRootRef.child("NewsFeeds").child(newskeys).addValueEventListener(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                                            // Posts without postedby_userid are kept. A removed
                                                            // post fires its listener once more with no
                                                            // children, and this test stops it there.
                                                            if (dataSnapshot.hasChild("postedby_userid")){

                                                                String   postedbyUser = dataSnapshot.child("postedby_userid").getValue().toString();



                                                                // Authors are compared as the string form of the
                                                                // stored value.
                                                                if (postedbyUser.equals(userid)){

                                                                    Toast.makeText(getActivity(), "NewsFeeds", Toast.LENGTH_SHORT).show();

                                                                    mRootRef.child("NewsFeeds").child(newskeys).removeValue();

                                                                    waitingdialog.dismiss();

                                                                }

                                                            }


                                                        }

                                                        @Override
                                                        public void onCancelled(DatabaseError databaseError) {
                                                            waitingdialog.dismiss();

                                                        }
                                                    });

                                                }

                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            waitingdialog.dismiss();

                                        }
                                    });

                                }
                                else{
                                    // Same per-post scan as the branch above, reached when Calls
                                    // holds no entry for userid.
                                    mRootRef.child("NewsFeeds").addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {

                                                for (DataSnapshot ds : dataSnapshot.getChildren()) {



                                                    final String  newskeys = ds.getKey();


                                                    mRootRef.child("NewsFeeds").child(newskeys).addValueEventListener(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                                            if (dataSnapshot.hasChild("postedby_userid")){

                                                                String   postedbyUser = dataSnapshot.child("postedby_userid").getValue().toString();



                                                                if (postedbyUser.equals(userid)){

                                                                    Toast.makeText(getActivity(), "NewsFeeds", Toast.LENGTH_SHORT).show();

                                                                    mRootRef.child("NewsFeeds").child(newskeys).removeValue();

                                                                    waitingdialog.dismiss();

                                                                }

                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(DatabaseError databaseError) {

                                                        }
                                                    });

                                                }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                                }

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        }


    }
    /**
     * Shares plain text through a chooser that is shown every time. The subject is the app name,
     * and the body is a tagline, the quoted app name and a fixed web address followed by this
     * package name.
     */
    public void shareApp() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        String sAux = "Free Messaging, Voice and Video Calling Android App\n" +
                "\"" + getString(R.string.app_name) + "\" \n" + "http://chat-app.example/" + Settings.this.getPackageName();
        i.putExtra(Intent.EXTRA_TEXT, sAux);
        i.setType("text/plain");
        startActivity(Intent.createChooser(i, "Share App"));
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
