// Stand-in for the IM SDK's chat service: threads and sending, on the local store. Results
// arrive later on the main thread.
package ctrip.android.imlib.sdk.msg;

import java.util.UUID;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.callback.IMResultCallBack.ErrorCode;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMThreadInfo;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

public class IMChatService {

    /** Gives the thread a new id and keeps it; fails when nobody is signed in. */
    public void createThread(final IMThreadInfo threadInfo, final IMResultCallBack<IMThreadInfo> callback) {
        CTChatMessageDbStore store = CTChatMessageDbStore.instance();
        if (store.me() == null) {
            ThreadUtils.runOnUiThread(() -> callback.onResult(ErrorCode.FAILED, null, new Exception("not signed in")));
            return;
        }
        threadInfo.setThreadId(UUID.randomUUID().toString());
        store.addThread(threadInfo);
        ThreadUtils.runOnUiThread(() -> callback.onResult(ErrorCode.SUCCESS, threadInfo, null));
    }

    /** Stores the message, then reports it SENT, or ERROR when the store refuses it. */
    public void sendMessage(final IMMessage message, final IMResultCallBack<IMMessage> callback) {
        final boolean sent = CTChatMessageDbStore.instance().send(message);
        ThreadUtils.runOnUiThread(() -> {
            message.setSendStatus(sent ? MessageSendStatus.SENT : MessageSendStatus.ERROR);
            callback.onResult(sent ? ErrorCode.SUCCESS : ErrorCode.FAILED, message, sent ? null : new Exception("not sent"));
        });
    }
}
