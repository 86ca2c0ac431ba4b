// Stand-in for the IM SDK's chat activity; only its options are used.
package ctrip.android.imkit;

import ctrip.android.imlib.sdk.model.IMMessage;

public class ChatActivity {

    /** What a chat fragment opens; set on the fragment before it is added. */
    public static class Options {
        /** The partner's user id or the group id. */
        public String chatId;
        /** Sent once when the chat opens. */
        public IMMessage chatMessage;
        public String chatFrom;
        public int bizType;
        public String homeUrl;
    }
}
