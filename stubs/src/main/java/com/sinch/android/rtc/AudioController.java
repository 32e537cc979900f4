// Stand-in for the calling SDK's AudioController: microphone and speaker of the calls (Android's AudioManager).
package com.sinch.android.rtc;

public interface AudioController {

    void mute();

    void unmute();

    void enableSpeaker();

    void disableSpeaker();
}
