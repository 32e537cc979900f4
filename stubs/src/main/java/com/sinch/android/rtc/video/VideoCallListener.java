// Stand-in for the calling SDK's VideoCallListener: a CallListener also told when the video track is added.
package com.sinch.android.rtc.video;

import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

public interface VideoCallListener extends CallListener {

    void onVideoTrackAdded(Call call);
}
