// Stand-in for the calling SDK's entry point Sinch and, behind it, its calling server and the device: clients
// started in this process find each other by user id; events come on the main thread after the action.
package com.sinch.android.rtc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.calling.CallDetails;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallListener;
import com.sinch.android.rtc.video.VideoCallListener;
import com.sinch.android.rtc.video.VideoController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Calls connect only between clients started in this same process, matched by user id through
 * STARTED, with no network, no calling service and no application key or secret, whereas the SDK
 * routes every call through its service.
 */
public final class Sinch {

    /** The started clients by user id; a client leaves on terminate() (a later start() of the same id replaces it). */
    private static final Map<String, Client> STARTED = new HashMap<>();

    private Sinch() {
    }

    public static SinchClientBuilder getSinchClientBuilder() {
        return new SinchClientBuilder() {
            private Context context;
            private String userId;

            @Override
            public SinchClientBuilder context(Context context) {
                this.context = context;
                return this;
            }

            @Override
            public SinchClientBuilder userId(String userId) {
                this.userId = userId;
                return this;
            }

            @Override
            public SinchClient build() {
                return new Client(context.getApplicationContext(), userId);
            }
        };
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    /** One user's client on this device: its calls, its microphone and speaker, its camera. */
    private static final class Client implements SinchClient, CallClient, AudioController, VideoController {
        final Context context;
        final String userId;
        final Map<String, End> calls = new HashMap<>();
        final List<CallClientListener> callClientListeners = new ArrayList<>();
        View localView, remoteView;
        int camera = Camera.CameraInfo.CAMERA_FACING_FRONT;

        Client(Context context, String userId) {
            this.context = context;
            this.userId = userId;
        }

        @Override
        public void start() {
            // The client becomes reachable at once and no started event is sent, whereas the SDK
            // starts its client asynchronously and reports it to a SinchClientListener.
            STARTED.put(userId, this);
        }

        @Override
        public void terminate() {
            if (STARTED.get(userId) == this) {
                STARTED.remove(userId);
            }
        }

        @Override
        public CallClient getCallClient() {
            return this;
        }

        @Override
        public AudioController getAudioController() {
            return this;
        }

        @Override
        public VideoController getVideoController() {
            return this;
        }

        @Override
        public Call callUser(String userId) {
            return call(userId, false);
        }

        @Override
        public Call callUserVideo(String userId) {
            return call(userId, true);
        }

        /** A call to a user id no started client has keeps ringing until it is hung up. */
        private Call call(String calleeId, boolean video) {
            checkPermissions(video);
            String id = UUID.randomUUID().toString();
            final End out = new End(this, id, calleeId, video, true);
            final Client callee = STARTED.get(calleeId);
            if (callee != null) {
                out.peer = new End(callee, id, userId, video, false);
                out.peer.peer = out;
            }
            post(() -> {
                for (CallListener listener : out.listeners()) {
                    listener.onCallProgressing(out);
                }
                if (callee != null && out.peer.cause == null) {
                    for (CallClientListener listener : new ArrayList<>(callee.callClientListeners)) {
                        listener.onIncomingCall(callee, out.peer);
                    }
                }
            });
            return out;
        }

        @Override
        public Call getCall(String callId) {
            return calls.get(callId);
        }

        @Override
        public void addCallClientListener(CallClientListener listener) {
            callClientListeners.add(listener);
        }

        void checkPermissions(boolean video) {
            need(Manifest.permission.RECORD_AUDIO);
            if (video) {
                need(Manifest.permission.CAMERA);
            }
        }

        private void need(String permission) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                throw new MissingPermissionException(permission);
            }
        }

        private AudioManager audioManager() {
            return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        @Override
        public void mute() {
            audioManager().setMicrophoneMute(true);
        }

        @Override
        public void unmute() {
            audioManager().setMicrophoneMute(false);
        }

        @Override
        public void enableSpeaker() {
            audioManager().setSpeakerphoneOn(true);
        }

        @Override
        public void disableSpeaker() {
            audioManager().setSpeakerphoneOn(false);
        }

        @Override
        public View getLocalView() {
            // A plain dark grey View stands in for the camera preview that the SDK gives, and
            // getRemoteView likewise gives a black View, not the remote video.
            if (localView == null) {
                localView = plainView(Color.DKGRAY);
            }
            return localView;
        }

        @Override
        public View getRemoteView() {
            if (remoteView == null) {
                remoteView = plainView(Color.BLACK);
            }
            return remoteView;
        }

        private View plainView(int color) {
            View view = new View(context);
            view.setBackgroundColor(color);
            return view;
        }

        @Override
        public void toggleCaptureDevicePosition() {
            // Only this flag flips and no camera is opened or switched, unlike the SDK, which
            // moves capture to the other camera.
            camera = camera == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        @Override
        public int getCaptureDevicePosition() {
            return camera;
        }
    }

    /** One end of a call, known to its client by id until it ends; the two ends of a routed call are peers. */
    private static final class End implements Call, CallDetails {
        final Client client;
        final String id, remoteUserId;
        final boolean video, outgoing;
        final List<CallListener> listeners = new ArrayList<>();
        End peer;
        boolean answered, established;
        CallEndCause cause;

        End(Client client, String id, String remoteUserId, boolean video, boolean outgoing) {
            this.client = client;
            this.id = id;
            this.remoteUserId = remoteUserId;
            this.video = video;
            this.outgoing = outgoing;
            client.calls.put(id, this);
        }

        List<CallListener> listeners() {
            return new ArrayList<>(listeners);
        }

        @Override
        public String getCallId() {
            return id;
        }

        @Override
        public String getRemoteUserId() {
            return remoteUserId;
        }

        @Override
        public CallDetails getDetails() {
            return this;
        }

        @Override
        public CallEndCause getEndCause() {
            return cause;
        }

        @Override
        public boolean isVideoOffered() {
            return video;
        }

        /** The answering side opens its call screen after answering: a listener added then still hears the connection. */
        @Override
        public void addCallListener(final CallListener listener) {
            listeners.add(listener);
            if (established) {
                post(() -> {
                    if (cause == null) {
                        connected(listener);
                    }
                });
            }
        }

        @Override
        public void answer() {
            if (outgoing || answered || cause != null) {
                return;
            }
            client.checkPermissions(video);
            answered = peer.answered = true;
            post(() -> {
                establish();
                peer.establish();
            });
        }

        @Override
        public void hangup() {
            if (cause != null) {
                return;
            }
            CallEndCause endCause = answered ? CallEndCause.HUNG_UP
                    : outgoing ? CallEndCause.CANCELED : CallEndCause.DENIED;
            end(endCause);
            if (peer != null) {
                peer.end(endCause);
            }
        }

        private void establish() {
            if (cause != null) {
                return;
            }
            established = true;
            if (video) { // fresh views for each video call
                client.localView = null;
                client.remoteView = null;
            }
            for (CallListener listener : listeners()) {
                connected(listener);
            }
        }

        private void connected(CallListener listener) {
            listener.onCallEstablished(this);
            if (video && listener instanceof VideoCallListener) {
                ((VideoCallListener) listener).onVideoTrackAdded(this);
            }
        }

        private void end(CallEndCause endCause) {
            cause = endCause;
            client.calls.remove(id);
            post(() -> {
                for (CallListener listener : listeners()) {
                    listener.onCallEnded(this);
                }
            });
        }
    }
}
