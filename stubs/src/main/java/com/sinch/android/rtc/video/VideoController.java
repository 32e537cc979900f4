// Stand-in for the calling SDK's VideoController: the local and remote video views and the camera side.
package com.sinch.android.rtc.video;

import android.view.View;

public interface VideoController {

    View getLocalView();

    View getRemoteView();

    void toggleCaptureDevicePosition();

    /** Camera.CameraInfo.CAMERA_FACING_FRONT (the start) or CAMERA_FACING_BACK. */
    int getCaptureDevicePosition();
}
