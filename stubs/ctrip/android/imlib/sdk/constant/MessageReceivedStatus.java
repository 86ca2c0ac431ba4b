// Stand-in for the IM SDK's received states.
package ctrip.android.imlib.sdk.constant;

public enum MessageReceivedStatus {
    READ,
    UNREAD
}
