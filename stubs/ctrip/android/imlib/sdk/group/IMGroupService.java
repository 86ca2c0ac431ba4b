// Stand-in for the IM SDK's group service, on the local store.
package ctrip.android.imlib.sdk.group;

import java.util.ArrayList;
import java.util.List;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.callback.IMResultCallBack.ErrorCode;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.model.IMGroupInfo;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

public class IMGroupService {

    public IMGroupInfo groupInfoById(String groupId) {
        return CTChatMessageDbStore.instance().group(groupId);
    }

    public IMGroupMember groupMember(String userId, String groupId) {
        return CTChatMessageDbStore.instance().member(groupId, userId);
    }

    public boolean isInGroup(String groupId, String userId) {
        return CTChatMessageDbStore.instance().member(groupId, userId) != null;
    }

    /** The first limit members, later on the main thread. */
    public void fetchGroupActiveMembers(String groupId, int limit, final IMResultCallBack<ArrayList<IMGroupMember>> callback) {
        List<IMGroupMember> members = CTChatMessageDbStore.instance().members(groupId);
        final ArrayList<IMGroupMember> list = new ArrayList<>(members.subList(0, Math.min(limit, members.size())));
        ThreadUtils.runOnUiThread(() -> callback.onResult(ErrorCode.SUCCESS, list, null));
    }
}
