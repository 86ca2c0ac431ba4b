// Stand-in for the IM SDK's message directions.
package ctrip.android.imlib.sdk.constant;

public enum MessageDirection {
    SEND,
    RECEIVE
}
