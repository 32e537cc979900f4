// Stand-in for the calling SDK's Call: one end of a call (each side has its own Call with the same id).
package com.sinch.android.rtc.calling;

public interface Call {

    String getCallId();

    String getRemoteUserId();

    CallDetails getDetails();

    void addCallListener(CallListener listener);

    void answer();

    void hangup();
}
