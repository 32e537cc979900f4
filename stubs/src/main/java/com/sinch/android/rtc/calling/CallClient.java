// Stand-in for the calling SDK's CallClient: places calls by user id and hands out incoming ones.
package com.sinch.android.rtc.calling;

public interface CallClient {

    Call callUser(String userId);

    Call callUserVideo(String userId);

    Call getCall(String callId);

    void addCallClientListener(CallClientListener listener);
}
