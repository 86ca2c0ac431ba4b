// Stand-in for the IM SDK's conversation service, on the local store. Results arrive later on the
// main thread.
package ctrip.android.imlib.sdk.conversation;

import java.util.ArrayList;
import java.util.List;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.callback.IMResultCallBack.ErrorCode;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

public class IMConversationService {

    public void deleteLocalConversation(String partnerId, boolean clearMessages) {
        CTChatMessageDbStore.instance().deleteConversation(partnerId, clearMessages);
    }

    /** FAILED when there is no such conversation. */
    public void deleteRemoteConversation(String partnerId, boolean clearMessages, final IMResultCallBack callback) {
        final boolean deleted = CTChatMessageDbStore.instance().deleteConversation(partnerId, clearMessages);
        ThreadUtils.runOnUiThread(() -> callback.onResult(deleted ? ErrorCode.SUCCESS : ErrorCode.FAILED, null,
                deleted ? null : new Exception("no conversation " + partnerId)));
    }

    /**
     * Newest first, at most count of them; a startPosition (a previous page's last
     * getLastActivityTime) gives the ones older than it. The flag is not used here.
     */
    public void fetchConversationList(String startPosition, int count, boolean flag, final IMResultCallBack<List<IMConversation>> callback) {
        final List<IMConversation> page = new ArrayList<>();
        for (IMConversation conversation : CTChatMessageDbStore.instance().conversations()) {
            boolean older = startPosition == null || Long.parseLong(conversation.getLastActivityTime()) < Long.parseLong(startPosition);
            if (older && page.size() < count)
                page.add(conversation);
        }
        ThreadUtils.runOnUiThread(() -> callback.onResult(ErrorCode.SUCCESS, page, null));
    }
}
