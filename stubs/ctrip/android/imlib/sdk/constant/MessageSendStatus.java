// Stand-in for the IM SDK's send states.
package ctrip.android.imlib.sdk.constant;

public enum MessageSendStatus {
    SENDING,
    SENT,
    ERROR
}
