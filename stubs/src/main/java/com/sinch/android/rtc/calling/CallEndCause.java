// Stand-in for the calling SDK's CallEndCause: the causes this stand-in gives (the screens compare their names).
package com.sinch.android.rtc.calling;

/**
 * Sinch's enum also has causes such as TIMEOUT and FAILURE.
 */
public enum CallEndCause {
    CANCELED, // the caller hung up before the answer
    DENIED,   // the callee hung up before the answer
    HUNG_UP   // either side hung up after the answer
}
