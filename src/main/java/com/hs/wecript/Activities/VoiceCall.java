/*
 * Runs one voice call screen through the Sinch calling client, in one of two roles chosen by
 * whether a "callID" extra or a saved call id is present: without one it places an outgoing call
 * to userUID, and with one it attaches to an existing call by that id. onCreate reads the extras,
 * shows the other user's name and Base64 picture, and wires the end button. onServiceConnected
 * then starts or attaches the call and registers a listener that updates the status text, turns on
 * the mic and speaker toggles once the call connects, and closes the screen when it ends. Two
 * Firebase helpers add and remove call-log entries under the VoiceCall node.
 */
package com.hs.wecript.Activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.hs.wecript.R;
import com.sinch.android.rtc.AudioController;
import com.sinch.android.rtc.MissingPermissionException;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends Main, from which getCallingFunctions() is inherited; that calling client serves every
 * call lookup and audio control here.
 */
public class VoiceCall extends Main {

    int callMode;
    /**
     * A non-null callID means this screen answers or rejoins a call, and null means it places one.
     * myCallID is filled only after this screen places a call, and it is what cancelCall and
     * onSaveInstanceState use on the caller side.
     */
    String userName, userProfile, userUID, callID, myCallID;
    TextView receiverName, callStatus, outGoing;
    ImageButton endCall, mic, speaker;
    ImageView receiverPic;

    String myName, myCountry, myGender, myDob, myProfile, myAbout, myEmail;
    /**
     * Both references point at the database root, and removeMyData and addUserData build their
     * paths from it.
     */
    DatabaseReference removeData = FirebaseDatabase.getInstance().getReference();
    DatabaseReference addData = FirebaseDatabase.getInstance().getReference();
    /**
     * Shared across addUserData calls: each call overwrites the same two keys before writing, so a
     * push stores only the latest values.
     */
    Map<String, Object> data = new HashMap<>();
    FirebaseAuth auth = FirebaseAuth.getInstance();
    FirebaseUser user = auth.getCurrentUser();
    /**
     * Evaluated when the activity object is constructed, so a Firebase user must be signed in
     * before this screen opens; otherwise getCurrentUser() is null and this line throws.
     */
    String myID = user.getUid();//Get Current User Id.

    /**
     * Toggle state for the two audio buttons, shared by the caller and receiver handlers. Both
     * start false, so the first tap mutes the mic or turns the speaker on, and the second tap
     * reverses it.
     */
    boolean micClicked = false, speakerClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_call);

        outGoing = (TextView) findViewById(R.id.outgoing);

        // Getting View
        receiverName = (TextView) findViewById(R.id.video_receiver_name);
        callStatus = (TextView) findViewById(R.id.video_ringing);

        receiverPic = (ImageView) findViewById(R.id.video_receiver_pic);

        endCall = (ImageButton) findViewById(R.id.video_end_call);
        mic = (ImageButton) findViewById(R.id.video_mic);
        speaker = (ImageButton) findViewById(R.id.video_speaker);

        // Receiving data from activity Intent
        Intent getUsersData = getIntent();
        callMode = getUsersData.getIntExtra("a", 0);
        userName = getUsersData.getStringExtra("name");
        userProfile = getUsersData.getStringExtra("profile");
        userUID = getUsersData.getStringExtra("userUID");
        // A null callID is what selects the caller role in onServiceConnected and cancelCall.
        callID = getUsersData.getStringExtra("callID");
        // A screen recreated during its outgoing call (e.g. on rotation) takes that call up again
        // by its id instead of placing a second one.
        if (callID == null && savedInstanceState != null) {
            callID = savedInstanceState.getString("myCallID");
        }

        // Decode and change Base64 String to normal binary image.
        byte[] image = Base64.decode(userProfile, Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);

        // Set Receiver Image and Name
        receiverPic.setImageBitmap(bmp);
        receiverName.setText(userName);

        // The end button works from the start, before the call is placed or connected; cancelCall
        // picks the call to hang up by role.
        endCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCall();
            }
        });

    }

    @Override
    protected void onServiceConnected() {

        if (callID == null) {// Calling User Functions.

            // Checking Permission
            try {
                // makeVoiceCall throws MissingPermissionException when a runtime permission it
                // needs is missing; in that case no call exists and myCallID stays null.
                Call voiceCalling = getCallingFunctions().makeVoiceCall(userUID);//Start outgoing call
                // Stored so cancelCall can look the call up again by id and onSaveInstanceState
                // can keep it across recreation.
                myCallID = voiceCalling.getCallId();//CAll id, know by caller
                // Listening To Call back from Sinch
                voiceCalling.addCallListener(new CallListener() {
                    @Override
                    public void onCallProgressing(Call call) {
                        callStatus.setText("Call Ringing");// Call Ringing Status
                    }

                    @Override
                    public void onCallEstablished(Call call) {
                        callStatus.setText("Call Connected");//Call Accepted
                        // While connected, the hardware volume keys adjust the voice call stream;
                        // onCallEnded restores the default.
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

                        //MIC Function
                        mic.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AudioController audioController = getCallingFunctions().audioController();
                                // Toggling Mic
                                if (!micClicked && audioController != null) {
                                    audioController.mute();//Mute Mic
                                    mic.setBackgroundResource(R.drawable.circle);
                                    micClicked = true;
                                } else if (micClicked && audioController != null) {
                                    audioController.unmute();// UnMute Mic
                                    // Resource 0 removes the highlight background that was set
                                    // when muting.
                                    mic.setBackgroundResource(0);
                                    micClicked = false;
                                }
                            }
                        });

                        // Speaker Function
                        speaker.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                AudioController audioController = getCallingFunctions().audioController();
                                // Toggling Speaker
                                if (!speakerClicked && audioController != null) {
                                    audioController.enableSpeaker();// Enable Speaker
                                    speaker.setBackgroundResource(R.drawable.circle);
                                    speakerClicked = true;
                                } else if (speakerClicked && audioController != null) {
                                    audioController.disableSpeaker();//Disable Speaker
                                    speaker.setBackgroundResource(0);
                                    speakerClicked = false;
                                }
                            }
                        });

                    }

                    @Override
                    public void onCallEnded(Call call) {
                        callStatus.setText("Call Ended");// Call Ended Status
                        CallEndCause cause = call.getDetails().getEndCause();
                        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                        // The end cause's toString() text is shown as a long toast.
                        Toast.makeText(VoiceCall.this, cause.toString(), Toast.LENGTH_LONG).show();
                        // On the caller side the screen closes through cancelCall, which hangs up
                        // the call if it is still known and then finishes. The receiver side below
                        // only finishes.
                        cancelCall();
                    }

                    @Override
                    public void onShouldSendPushNotification(Call call, List<PushPair> list) {

                    }
                });
            } catch (MissingPermissionException e) {
                // Asks for the single permission the SDK reported, with request code 0.
                // onRequestPermissionsResult only reports the outcome with a toast and does not
                // place the call.
                ActivityCompat.requestPermissions(this, new String[]{e.getRequiredPermission()}, 0);
            }

        } else if (callID != null) {// Receiver User Functions.
            // If the call for this ID is no longer known (the caller already hung up), getCall
            // returns null and the screen closes.
            Call voiceCalling = getCallingFunctions().getCall(callID);// Receiving From call Id
            if (voiceCalling == null) {
                finish();
                return;
            }

            // Same listener shape as the caller branch, except that onCallEnded finishes directly
            // instead of going through cancelCall.
            voiceCalling.addCallListener(new CallListener() {
                @Override
                public void onCallProgressing(Call call) {
                    callStatus.setText("Call Ringing");// Call Ringing Status
                }

                @Override
                public void onCallEstablished(Call call) {
                    callStatus.setText("Call Connected");// Call Connected Status
                    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

                    mic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AudioController audioController = getCallingFunctions().audioController();

                            if (!micClicked && audioController != null) {
                                audioController.mute();// Mute MIC
                                mic.setBackgroundResource(R.drawable.circle);
                                micClicked = true;
                            } else if (micClicked && audioController != null) {
                                audioController.unmute();// UnMute Mic
                                mic.setBackgroundResource(0);
                                micClicked = false;
                            }
                        }
                    });

                    speaker.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            AudioController audioController = getCallingFunctions().audioController();
                            // Toggling Speaker
                            if (!speakerClicked && audioController != null) {
                                audioController.enableSpeaker();// Enable Speaker
                                speaker.setBackgroundResource(R.drawable.circle);
                                speakerClicked = true;
                            } else if (speakerClicked && audioController != null) {
                                audioController.disableSpeaker();// Disable Speaker
                                speaker.setBackgroundResource(0);
                                speakerClicked = false;
                            }
                        }
                    });

                }

                @Override
                public void onCallEnded(Call call) {

                    callStatus.setText("Call Ended");// Call Ended Status
                    setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                    CallEndCause cause = call.getDetails().getEndCause();
                    Toast.makeText(VoiceCall.this, cause.toString(), Toast.LENGTH_LONG).show();
                    finish();
                }

                @Override
                public void onShouldSendPushNotification(Call call, List<PushPair> list) {

                }
            });
        }
    }

    /**
     * Hangs up the call for this screen's role, looked up by myCallID for the caller and by callID
     * for the receiver, then finishes the activity in both cases. A lookup that returns null, such
     * as for a call already gone, just closes the screen.
     */
    public void cancelCall() {// Cancelling Call

        if (callID == null) {//Caller
            Call cancel = getCallingFunctions().getCall(myCallID);
            if (cancel != null) {
                cancel.hangup();
            }
            finish();
        } else if (callID != null) {//Receiver
            Call call = getCallingFunctions().getCall(callID);
            if (call != null) {
                call.hangup();
            }
            finish();
        }
    }

    public void removeMyData() {

        // Attaches a child listener to VoiceCall/<userUID>. onChildAdded fires once for each
        // existing entry and again for each later one, and every entry whose userUID field equals
        // the signed-in user's id is deleted. The listener is not removed here, so it keeps
        // deleting matching entries while it stays registered.
        removeData.child("VoiceCall").child(userUID).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Each entry must have a userUID child: getValue() on a missing child is null, and
                // toString() then throws.
                String getMyUID = dataSnapshot.child("userUID").getValue().toString();
                if (myID.equals(getMyUID)) {
                    String key = dataSnapshot.getKey();
                    // Deletes by the entry's push key, leaving the other entries under the same
                    // node.
                    removeData.child("VoiceCall").child(userUID).child(key).removeValue();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Appends one log entry under VoiceCall/<myID> that records the other user's id and a "Dialled
     * ..." label.
     */
    public void addUserData() {
        // Adding Data to Caller Node.
        DateFormat format = new SimpleDateFormat("MMM d, h:mm a");
        data.put("userUID", userUID);
        data.put("lastCall", "Dialled " +format.format(Calendar.getInstance().getTime()));
        // push() generates a new time-ordered unique key, so repeated calls add entries instead of
        // replacing one.
        addData.child("VoiceCall").child(myID).push().setValue(data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the caller's id is saved. On a receiver screen it is null, and recreation reads
        // callID from the intent again. onCreate turns the saved value into callID, so a recreated
        // caller rejoins its call through the receiver branch.
        outState.putString("myCallID", myCallID);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as a denial. Only the
        // first result is checked, matching the single-permission request.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Permission Granted. Make Free Calls Now", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Please Grant Permission To Make Free Calls.", Toast.LENGTH_LONG).show();
        }
    }
}
