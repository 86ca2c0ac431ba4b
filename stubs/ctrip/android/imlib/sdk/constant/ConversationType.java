// Stand-in for the IM SDK's conversation types.
package ctrip.android.imlib.sdk.constant;

public enum ConversationType {
    CHAT,
    GROUP_CHAT
}
