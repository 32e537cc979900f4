// Stand-in for the calling SDK's PushPair: a push payload handed to onShouldSendPushNotification (never made here).
package com.sinch.android.rtc;

public interface PushPair {
}
