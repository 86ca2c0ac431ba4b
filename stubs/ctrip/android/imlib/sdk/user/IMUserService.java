// Stand-in for the IM SDK's user service, on the local store.
package ctrip.android.imlib.sdk.user;

import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.model.IMUserInfo;

public class IMUserService {

    /** Null for a user the store does not know. */
    public IMUserInfo userInfo(String userId) {
        return CTChatMessageDbStore.instance().user(userId);
    }
}
