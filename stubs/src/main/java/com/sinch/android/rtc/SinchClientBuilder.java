// Stand-in for the calling SDK's SinchClientBuilder: the client of one user id on this device.
package com.sinch.android.rtc;

import android.content.Context;

public interface SinchClientBuilder {

    SinchClientBuilder context(Context context);

    SinchClientBuilder userId(String userId);

    SinchClient build();
}
