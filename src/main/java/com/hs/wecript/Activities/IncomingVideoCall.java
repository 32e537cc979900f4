/*
 * Shows an incoming Sinch video call, rings and vibrates according to the user's preferences, and
 * keeps the caller's name and picture in step with their Firebase Users record. In
 * onServiceConnected the call is looked up by the callID extra, and its end cause decides whether
 * it is logged as missed with a notification. Answering or rejecting first stops the ringtone and
 * writes a "Received" summary and a history entry, then acts on the call; answering passes the
 * call ID and caller details to VideoCall. The Calls and MissedCalls summaries hold one
 * overwritten node per caller, while VideoCallHistory collects pushed entries.
 */
package com.hs.wecript.Activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.hs.wecript.MainActivity;
import com.hs.wecript.R;
import com.sinch.android.rtc.MissingPermissionException;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.video.VideoCallListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on the Main base class for getCallingFunctions and the onServiceConnected hook; a
 * signed-in Firebase user must exist when the activity is instantiated, because myID is read
 * during field setup.
 */
public class IncomingVideoCall extends Main{

    TextView callerName, callType, incoming;
    ImageButton endCall, receiveCall;
    /**
     * Caller name and Base64 profile string are filled in by the Users listener and stay null
     * until its first snapshot; the call and caller IDs come from the launching intent.
     */
    String getCallerName, getCallerID, getCallerProfile, getCallID;
    boolean playingRingtone = false;
    boolean getSoundValue = true;
    /**
     * Last decoded picture bytes and bitmap, replaced on each Users update that carries
     * profile_image.
     */
    byte[] image;
    Bitmap bmp;
    ImageView callerPic;
    Map<String, Object> userData;
    Map<String, Object> receivedCall;
    Map<String, Object> missedCall;
    String tone;
    Uri uri;
    Ringtone ringtone;
    SharedPreferences sharedPreferences;
    ValueEventListener callerListener;

    /**
     * All four references point at the database root; each method builds its own child path from
     * there.
     */
    DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
    DatabaseReference receivedCallRef = FirebaseDatabase.getInstance().getReference();
    DatabaseReference missedCallRef = FirebaseDatabase.getInstance().getReference();
    DatabaseReference addUserDataRef = FirebaseDatabase.getInstance().getReference();

    FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
    /**
     * Evaluated at construction: getCurrentUser returns null when nobody is signed in, and this
     * line then throws before onCreate runs.
     */
    String myID = firebaseUser.getUid();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_video_call);

        Intent getCallerData = getIntent();
        getCallID = getCallerData.getStringExtra("callID");
        // The caller ID becomes a path segment for the listener and for every write below, so the
        // intent must carry it.
        getCallerID = getCallerData.getStringExtra("callerID");

        callerName = (TextView) findViewById(R.id.caller_name);
        callType = (TextView) findViewById(R.id.call_type);
        incoming = (TextView) findViewById(R.id.incoming);
        receiveCall = (ImageButton) findViewById(R.id.rec_call);
        endCall = (ImageButton) findViewById(R.id.video_end_call);
        callerPic = (ImageView) findViewById(R.id.caller_pic);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The stored tone string is parsed as a URI; RingtoneManager can return null for it, which
        // playSound and stopSound both tolerate.
        tone = sharedPreferences.getString("tone", "default");
        getSoundValue = sharedPreferences.getBoolean("sound", true);
        uri = Uri.parse(tone);                     //Get The Ringtone URI From Preferences
        ringtone = RingtoneManager.getRingtone(this, uri);

        // The listener is removed in onDestroy, so a closed screen no longer follows the caller's
        // record.
        callerListener = reference.child("Users").child(getCallerID).addValueEventListener(new ValueEventListener() {                              //Get Calling User Data
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {                                            //When Data Is Changed
                if (dataSnapshot.hasChild("name")) {
                    callerName.setText(dataSnapshot.child("name").getValue().toString());                   //Set The Name of Caller
                    getCallerName = dataSnapshot.child("name").getValue().toString();
                }
                if (dataSnapshot.hasChild("profile_image")) {                                               //If Profile Image Exist
                    // decodeByteArray returns null for bytes that are not an image, in which case
                    // null is handed to the view.
                    image = Base64.decode(dataSnapshot.child("profile_image").getValue().toString(), Base64.DEFAULT);          //Decode The Image
                    bmp = BitmapFactory.decodeByteArray(image, 0, image.length);                           //Get Decoded Image Base64 String from Firebase And Convert It Into Bitmap Image
                    callerPic.setImageBitmap(bmp);                                                         //Set The Caller ImageView
                    // The raw Base64 string, not the bitmap, is kept so pickUpCall can pass it on
                    // as an intent extra.
                    getCallerProfile = dataSnapshot.child("profile_image").getValue().toString();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Both alerts start as soon as the screen is created, before the call itself has been
        // looked up.
        playVibration();                                    //Play Vibration
        playSound();                                        //Play Incoming Ringtone
    }

    @Override
    protected void onDestroy() {
        stopSound();                                        //Leaving The Screen Stops The Ringtone
        // Detaching uses the same Users/callerID path the listener was added on.
        reference.child("Users").child(getCallerID).removeEventListener(callerListener);
        super.onDestroy();
    }

    @Override
    protected void onServiceConnected() {
        // When the Sinch client has no call for this ID, getCall returns null and the screen
        // closes without attaching a listener.
        Call call = getCallingFunctions().getCall(getCallID);                                       //Get The Incoming Video Call
         if(call != null){
            call.addCallListener(new VideoCallListener() {

                @Override
                public void onCallEnded(Call call) {
                    // Stops the tone without clearing the field, so stopSound in onDestroy calls
                    // stop on it once more.
                    if (ringtone != null) {            // if ringtone is there
                        ringtone.stop();               //Stop
                    }
                    CallEndCause cause = call.getDetails().getEndCause();              //Finally When Call Ends, Get The Calling Cause From Sinch
                    // End causes are compared by name: CANCELED, TIMEOUT, NO_ANSWER and FAILURE
                    // count as missed, and any other cause only shows the toast and closes.
                    if(cause.toString().equals("CANCELED") || cause.toString().equals("TIMEOUT") || cause.toString().equals("NO_ANSWER") || cause.toString().equals("FAILURE")){          //Check The Calling Cause
                        // Missed handling writes the MissedCalls summary, appends a
                        // VideoCallHistory entry, then notifies with whatever caller name the
                        // listener has delivered so far.
                        addUserDataOnMissedCall();
                        addMissedCall();
                        showNotification(getCallerName);//Show The Notification to the user
                    }
                    // The toast shows the raw end-cause name for every ending, missed or not.
                    Toast.makeText(IncomingVideoCall.this, cause.toString(), Toast.LENGTH_LONG).show();
                    finish();                                                           //Finish The Activity
                }

                @Override
                public void onVideoTrackAdded(Call call) {

                }

                @Override
                public void onCallProgressing(Call call) {

                }
                @Override
                public void onCallEstablished(Call call) {

                }

                @Override
                public void onShouldSendPushNotification(Call call, List<PushPair> list) {

                }
            });
        } else if(call == null){
            finish();                                 //If Call Is Null Then Finish
        }
    }

    /**
     * Takes a View so it can serve as a click handler; the records and ringtone stop come before
     * the call lookup, so they happen even when the call is gone or permission is missing, and
     * each press adds another history entry.
     */
    public void pickUpCall(View v){
        addUserDataOnReceivedCall();
        stopSound();
        addReceivedCall();
        Call call = getCallingFunctions().getCall(getCallID);
        if(call != null){
            try{
                // answer throws MissingPermissionException when a runtime permission is absent;
                // the screen then stays open and asks for it, so the user must press answer again
                // after granting.
                call.answer();
                // VideoCall receives the call ID plus the caller details gathered so far; this
                // activity is not finished here, and its call listener finishes it when the call
                // ends.
                Intent intent = new Intent(IncomingVideoCall.this, VideoCall.class);
                intent.putExtra("name", getCallerName);
                intent.putExtra("profile", getCallerProfile);
                intent.putExtra("userUID", getCallerID);
                intent.putExtra("callID", getCallID);
                startActivity(intent);
            } catch (MissingPermissionException e){
                // Request code 0 is not checked in onRequestPermissionsResult, which inspects only
                // the first result.
                ActivityCompat.requestPermissions(this, new String[] {e.getRequiredPermission()},0); //Request Permissions for call
            }
        } else if(call == null){
            finish();                               //Finish If Call Is Null
        }
    }

    /**
     * Rejecting writes the same Received summary and history entry as answering, then hangs up if
     * the call still exists and closes the screen either way.
     */
    public void rejectCall(View v){
        addUserDataOnReceivedCall();
        stopSound();
        addReceivedCall();
        Call call = getCallingFunctions().getCall(getCallID);
        if(call != null){
            call.hangup();
        }
        finish();                                                           //Finish The Activity
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResult) {     //Check Permission
        // Granting does not answer the call; pickUpCall has to run again.
        if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Permission Granted. Answer Call Now", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Please Grant Permission To Answer The Call.", Toast.LENGTH_LONG).show();
        }
    }

    public void addUserDataOnReceivedCall(){
        // Pattern yields abbreviated month, day and 12-hour time with AM/PM in the default locale,
        // with no year.
        SimpleDateFormat format = new SimpleDateFormat("MMM d, h:mm a");
        // push() only generates a unique, time-ordered key locally; nothing is written under
        // VoiceCall, and the key is stored as callTime.
        String key = addUserDataRef.child("VoiceCall").push().getKey();
        userData = new HashMap<>();
        userData.put("callTime", key);
        userData.put("userUID", getCallerID);
        userData.put("lastCall", "Received " + format.format(Calendar.getInstance().getTime()));
        // setValue replaces the whole Calls/myID/callerID node, so it holds only the latest call
        // from this caller.
        addUserDataRef.child("Calls").child(myID).child(getCallerID).setValue(userData);
    }

    public void addUserDataOnMissedCall(){
        SimpleDateFormat format = new SimpleDateFormat("MMM d, h:mm a");
        String key = addUserDataRef.child("VoiceCall").push().getKey();
        userData = new HashMap<>();
        userData.put("callTime", key);
        userData.put("userUID", getCallerID);
        userData.put("lastCall", "Missed " + format.format(Calendar.getInstance().getTime()));
        // Same shape as the received summary but under MissedCalls, again one overwritten node per
        // caller.
        addUserDataRef.child("MissedCalls").child(myID).child(getCallerID).setValue(userData);
    }

    public void addReceivedCall(){
        SimpleDateFormat format = new SimpleDateFormat("MMM d, h:mm a");
        receivedCall = new HashMap<>();
        receivedCall.put("receivedCall", "Received " + format.format(Calendar.getInstance().getTime()));
        // push() adds a fresh child each time, so entries accumulate under
        // VideoCallHistory/myID/callerID instead of overwriting.
        receivedCallRef.child("VideoCallHistory").child(myID).child(getCallerID).push().setValue(receivedCall);
    }

    public void addMissedCall(){
        SimpleDateFormat format = new SimpleDateFormat("MMM d, h:mm a");
        missedCall = new HashMap<>();
        missedCall.put("missedCall", "Missed " + format.format(Calendar.getInstance().getTime()));
        // Missed entries share the history list with received ones and differ only in their key
        // name.
        missedCallRef.child("VideoCallHistory").child(myID).child(getCallerID).push().setValue(missedCall);
    }

    public void showNotification(String name){
        SharedPreferences notificationSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Notifications are shown unless the user has switched the notification preference off.
        boolean getNotificationValue = notificationSharedPreferences.getBoolean("notification", true);
        if(getNotificationValue == true){
            Intent notificationIntent = new Intent(IncomingVideoCall.this, MainActivity.class);
            // The millisecond clock truncated to int serves as the request code, keeping
            // PendingIntents from separate notifications apart.
            PendingIntent contentIntent = PendingIntent.getActivity(IncomingVideoCall.this,
                    (int) System.currentTimeMillis(), notificationIntent, 0);
            Notification notification = new Notification.Builder(IncomingVideoCall.this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("You have missed call from " + name)
                    .setSmallIcon(R.mipmap.wecript_app_icon)
                    .setContentIntent(contentIntent)
                    .getNotification();
            NotificationManager NM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Auto-cancel removes the notification once it is tapped.
            notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
            // Fixed ID 0 means a newer missed-call notification replaces the previous one instead
            // of stacking.
            NM.notify(0, notification);
        }
    }

    public void playSound() {
        // If the tone URI did not resolve, ringtone is null and the call rings without a tone.
        if (getSoundValue == true && ringtone != null) {
            // The sound preference defaults to on, so the tone plays unless the user turned it
            // off.
            ringtone.play();
        }
    }

    public void stopSound() {
        if (ringtone == null) {
            return;
        }
        ringtone.stop();
        // Clearing the field makes repeated calls harmless and keeps playSound from restarting the
        // tone afterwards.
        ringtone = null;
    }

    //Vibration To Phone
    public void playVibration() {
        SharedPreferences vibrationSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean getVibrationValue = vibrationSharedPreferences.getBoolean("vibration", true);
        if (getVibrationValue == true) {
            android.os.Vibrator vibrator = (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // A single 800 ms pulse rather than a repeating pattern, so the phone buzzes once per
            // incoming call.
            vibrator.vibrate(800);
        }
    }
}
