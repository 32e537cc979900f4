// Stand-in for the calling SDK's SinchClient: reachable by its user id from start() until terminate().
package com.sinch.android.rtc;

import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.video.VideoController;

public interface SinchClient {

    void start();

    void terminate();

    CallClient getCallClient();

    AudioController getAudioController();

    VideoController getVideoController();
}
