// Stand-in for the calling SDK's CallDetails: whether video is offered and why the call ended.
package com.sinch.android.rtc.calling;

public interface CallDetails {

    CallEndCause getEndCause();

    boolean isVideoOffered();
}
