// Stand-in for the IM SDK's message manager; only the long-press actions of a message are used.
package ctrip.android.imkit.manager;

public class ChatMessageManager {

    public enum PopActions {
        SHARE
    }
}
