/*
 * Shows a video call with one contact whose name, Base64-encoded picture, uid and optional call id
 * arrive as intent extras. Nothing is dialled in onCreate. Once onServiceConnected runs, the
 * screen attaches to the call named by callID or, if none is found, places a new video call to
 * userUID and keeps its id in myCallID. The call listener adds the local and remote video views
 * when video arrives, wires the mic, speaker and camera buttons when the call is established, and
 * closes the screen when the call ends.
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
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hs.wecript.R;
import com.sinch.android.rtc.AudioController;
import com.sinch.android.rtc.MissingPermissionException;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.video.VideoCallListener;
import com.sinch.android.rtc.video.VideoController;

import java.util.List;

public class VideoCall extends Main {

    ImageButton endCall;
    ImageView receiverPic;
    TextView receiverName;
    TextView callStatus;
    ImageButton mic;
    ImageButton speaker;
    ImageButton videoOf;

    /**
     * Toggle states for the three buttons; speakerClicked starts true because onCallEstablished
     * turns the speaker on.
     */
    boolean micClicked = false;
    boolean videoOfClicked = false;
    boolean speakerClicked = true;

    String userProfile;
    String userName;
    String userUID;
    /**
     * callID comes from the intent or saved state and names a call to join; myCallID is the id of
     * a call this screen placed.
     */
    String callID;
    String myCallID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);

        endCall = (ImageButton) findViewById(R.id.video_end_call);
        receiverPic = (ImageView) findViewById(R.id.video_receiver_pic);
        receiverName = (TextView) findViewById(R.id.video_receiver_name);
        callStatus = (TextView) findViewById(R.id.video_ringing);
        mic = (ImageButton) findViewById(R.id.video_mic);
        speaker = (ImageButton) findViewById(R.id.video_speaker);
        videoOf = (ImageButton)findViewById(R.id.video_off);

        Intent getUsersData = getIntent();
        // Extras: the profile picture as Base64 text, the display name, the uid used to place a
        // call, and an optional call id to join.
        userProfile = getUsersData.getStringExtra("profile");
        userName = getUsersData.getStringExtra("name");
        userUID = getUsersData.getStringExtra("userUID");
        callID = getUsersData.getStringExtra("callID");
        // A screen recreated during its outgoing call (e.g. on rotation) takes that call up again
        // by its id instead of placing a second one.
        if (callID == null && savedInstanceState != null) {
            callID = savedInstanceState.getString("myCallID");
        }

        // The picture extra is decoded from Base64 to image bytes; if those bytes are not a
        // decodable image, BitmapFactory returns null and the view shows no picture.
        byte[] image = Base64.decode(userProfile, Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);

        receiverPic.setImageBitmap(bmp);
        receiverName.setText(userName);

        endCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The end button works at any time, even before the service connects.
                cancelCall();
            }
        });
    }

    @Override
    protected void onServiceConnected() {
        // Runs once the calling service is bound, since call lookup and placement need it. A
        // lookup that finds nothing, including when callID is null for an outgoing call, leads to
        // a new call.
        Call videoCalling = getCallingFunctions().getCall(callID);
        if (videoCalling == null) {
            try {
                videoCalling = getCallingFunctions().makeVideoCall(userUID);
                // Kept so cancelCall and onSaveInstanceState can reach this call.
                myCallID = videoCalling.getCallId();


                // This listener and the one in the branch below match event for event, apart from
                // the ended-status text. A change in one has to be copied to the other to keep
                // placed and joined calls alike.
                videoCalling.addCallListener(new VideoCallListener() {
                    @Override
                    public void onVideoTrackAdded(Call call) {
                        // The local preview goes into my_view and the remote stream into userView;
                        // with no video controller, nothing is added.
                        VideoController videoController = getCallingFunctions().videoController();

                        if (videoController != null) {
                            RelativeLayout myView = (RelativeLayout) findViewById(R.id.my_view);
                            myView.addView(videoController.getLocalView());

                            LinearLayout userView = (LinearLayout) findViewById(R.id.userView);
                            userView.addView(videoController.getRemoteView());
                        }

                        // The camera button is wired only once video has arrived. Both branches
                        // call toggleCaptureDevicePosition, so each tap switches the camera, and
                        // the flag just alternates.
                        videoOf.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                VideoController videoController = getCallingFunctions().videoController();
                                if (!videoOfClicked && videoController != null) {
                                    videoController.toggleCaptureDevicePosition();
                                    videoOf.setBackgroundResource(R.drawable.circle);
                                    videoOfClicked = true;
                                } else if (videoOfClicked && videoController != null) {
                                    videoController.toggleCaptureDevicePosition();
                                    videoOf.setBackgroundResource(R.drawable.circle);
                                    videoOfClicked = false;
                                }
                            }
                        });
                    }

                    @Override
                    public void onCallProgressing(Call call) {

                    }

                    @Override
                    public void onCallEstablished(Call call) {
                        receiverPic.setVisibility(View.GONE);
                        receiverName.setText(" ");
                        callStatus.setText(" ");
                        // While the call is up, the hardware volume keys adjust call volume;
                        // onCallEnded restores the default stream.
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        AudioController audioController = getCallingFunctions().audioController();
                        // The speaker starts on, matching speakerClicked's initial true, so the
                        // first speaker tap turns it off.
                        audioController.enableSpeaker();
                        mic.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AudioController audioController = getCallingFunctions().audioController();
                                // The first tap mutes and the next unmutes; with no audio
                                // controller, a tap does nothing.
                                if (!micClicked && audioController != null) {
                                    audioController.mute();
                                    mic.setBackgroundResource(R.drawable.circle);
                                    micClicked = true;
                                } else if (micClicked && audioController != null) {
                                    audioController.unmute();
                                    mic.setBackgroundResource(R.drawable.circle);
                                    micClicked = false;
                                }
                            }
                        });

                        speaker.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AudioController audioController = getCallingFunctions().audioController();
                                // Alternates the speaker off and on, starting from on.
                                if (speakerClicked && audioController != null) {
                                    audioController.disableSpeaker();
                                    speaker.setBackgroundResource(R.drawable.circle);
                                    speakerClicked = false;
                                } else if (!speakerClicked && audioController != null) {
                                    audioController.enableSpeaker();
                                    speaker.setBackgroundResource(R.drawable.circle);
                                    speakerClicked = true;
                                }
                            }
                        });
                    }

                    @Override
                    public void onCallEnded(Call call) {
                        // Shows the end cause's text as a long toast, then closes the screen,
                        // whichever side ended the call.
                        callStatus.setText("Call Ended");
                        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                        CallEndCause cause = call.getDetails().getEndCause();
                        Toast.makeText(VideoCall.this, cause.toString(), Toast.LENGTH_LONG).show();
                        finish();
                    }

                    @Override
                    public void onShouldSendPushNotification(Call call, List<PushPair> list) {

                    }
                });
            } catch (MissingPermissionException missing) {
                // Asks for the one permission the SDK reported missing, with request code 0. The
                // call is not placed again after a grant; onRequestPermissionsResult only shows a
                // toast.
                ActivityCompat.requestPermissions(this, new String[]{missing.getRequiredPermission()}, 0);
            }
        } else if (videoCalling != null) {
            // Same handling as the listener above, for a call this screen did not place.
            videoCalling.addCallListener(new VideoCallListener() {
                @Override
                public void onVideoTrackAdded(Call call) {
                    VideoController videoController = getCallingFunctions().videoController();

                    if (videoController != null) {
                        RelativeLayout myView = (RelativeLayout) findViewById(R.id.my_view);
                        myView.addView(videoController.getLocalView());

                        LinearLayout userView = (LinearLayout) findViewById(R.id.userView);
                        userView.addView(videoController.getRemoteView());
                    }

                    videoOf.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VideoController videoController = getCallingFunctions().videoController();
                            if (!videoOfClicked && videoController != null) {
                                videoController.toggleCaptureDevicePosition();
                                videoOf.setBackgroundResource(R.drawable.circle);
                                videoOfClicked = true;
                            } else if (videoOfClicked && videoController != null) {
                                videoController.toggleCaptureDevicePosition();
                                videoOf.setBackgroundResource(R.drawable.circle);
                                videoOfClicked = false;
                            }
                        }
                    });
                }

                @Override
                public void onCallProgressing(Call call) {

                }

                @Override
                public void onCallEstablished(Call call) {
                    receiverPic.setVisibility(View.GONE);
                    receiverName.setText(" ");
                    callStatus.setText(" ");
                    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                    VideoController videoController = getCallingFunctions().videoController();
                    AudioController audioController = getCallingFunctions().audioController();
                    audioController.enableSpeaker();
                    mic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AudioController audioController = getCallingFunctions().audioController();
                            if (!micClicked && audioController != null) {
                                audioController.mute();
                                mic.setBackgroundResource(R.drawable.circle);
                                micClicked = true;
                            } else if (micClicked && audioController != null) {
                                audioController.unmute();
                                mic.setBackgroundResource(R.drawable.circle);
                                micClicked = false;
                            }
                        }
                    });

                    speaker.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AudioController audioController = getCallingFunctions().audioController();
                            if (speakerClicked && audioController != null) {
                                audioController.disableSpeaker();
                                speaker.setBackgroundResource(R.drawable.circle);
                                speakerClicked = false;
                            } else if (!speakerClicked && audioController != null) {
                                audioController.enableSpeaker();
                                speaker.setBackgroundResource(R.drawable.circle);
                                speakerClicked = true;
                            }
                        }
                    });

                }

                @Override
                public void onCallEnded(Call call) {
                    // Same end handling as the placed-call listener, apart from the lower-case
                    // status text.
                    callStatus.setText("call ended");
                    setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                    CallEndCause cause = call.getDetails().getEndCause();
                    Toast.makeText(VideoCall.this, cause.toString(), Toast.LENGTH_LONG).show();
                    finish();
                }

                @Override
                public void onShouldSendPushNotification(Call call, List<PushPair> list) {

                }
            });
        }
    }


    /**
     * Hangs up whichever call this screen holds: the placed one when no callID was given,
     * otherwise the one named by callID. The screen finishes even if the call is no longer found,
     * e.g. when no call was ever placed.
     */
    public void cancelCall() {
        if (callID == null) {
            Call cancel = getCallingFunctions().getCall(myCallID);
            if (cancel != null) {
                cancel.hangup();
            }
            finish();
        }
        else if (callID != null) {
            Call call = getCallingFunctions().getCall(callID);
            if (call != null) {
                call.hangup();
            }
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        // The call's video views outlive this screen: they are let go, so that a recreated screen
        // can show them.
        ((ViewGroup) findViewById(R.id.my_view)).removeAllViews();
        ((ViewGroup) findViewById(R.id.userView)).removeAllViews();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key onCreate reads back. It is null if no call was placed yet, e.g.
        // before the service connected, while a permission was missing, or when a known call was
        // joined.
        outState.putString("myCallID", myCallID);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, since a single permission is requested at a time.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Permission Granted. Make Free Calls Now", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Please Grant Permission To Make Free Calls.", Toast.LENGTH_LONG).show();
        }
    }

}
