package com.hs.wecript.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.hs.wecript.Activities.IncomingVideoCall;
import com.hs.wecript.Activities.IncomingVoiceCall;
import com.sinch.android.rtc.AudioController;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.video.VideoController;

/**
 * Keeps the calling client of the signed-in user running, so calls can be placed and received,
 * and opens the incoming call screen when someone calls. While signed out it does nothing; the
 * next start or bind after signing in starts the client.
 */
public class CallingService extends Service {

    SinchClient sinchClient;
    final CallingFunctions callingFunctions = new CallingFunctions();

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate, onStartCommand and onBind all call startClient. Its check makes repeat calls
        // do nothing, so whichever comes first after sign-in starts the only client.
        startClient();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startClient();
        // START_STICKY has the system restart the service after it is killed. The intent may then
        // be null, and it is not used here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        startClient();
        return callingFunctions;
    }

    @Override
    public void onDestroy() {
        if (sinchClient != null) {
            sinchClient.terminate();
            sinchClient = null;
        }
        super.onDestroy();
    }

    void startClient() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A running client is kept as it is, and while signed out no client is made.
        if (sinchClient != null || user == null) {
            return;
        }
        sinchClient = Sinch.getSinchClientBuilder()
                .context(getApplicationContext())
                .userId(user.getUid())
                .build();
        sinchClient.start();
        sinchClient.getCallClient().addCallClientListener(new CallClientListener() {
            @Override
            public void onIncomingCall(CallClient callClient, Call call) {
                // Video or voice decides which ringing screen opens; both get the call and caller ids.
                Intent intent = new Intent(CallingService.this,
                        call.getDetails().isVideoOffered() ? IncomingVideoCall.class : IncomingVoiceCall.class);
                intent.putExtra("callID", call.getCallId());
                intent.putExtra("callerID", call.getRemoteUserId());
                // A Service context can only start an activity in a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * The binder the screens get through Main.getCallingFunctions().
     */
    public class CallingFunctions extends Binder {

        public Call getCall(String id) {
            // These methods need a running client, which exists only if a user was signed in at
            // some start or bind.
            return sinchClient.getCallClient().getCall(id);
        }

        public Call makeVoiceCall(String userId) {
            return sinchClient.getCallClient().callUser(userId);
        }

        public Call makeVideoCall(String userId) {
            return sinchClient.getCallClient().callUserVideo(userId);
        }

        public AudioController audioController() {
            return sinchClient.getAudioController();
        }

        public VideoController videoController() {
            return sinchClient.getVideoController();
        }
    }
}
