// Stand-in for the calling SDK's CallClientListener: told of each incoming call, on the main thread.
package com.sinch.android.rtc.calling;

public interface CallClientListener {

    void onIncomingCall(CallClient callClient, Call call);
}
