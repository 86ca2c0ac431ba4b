// Stand-in for the IM SDK's signed-in user helper.
package ctrip.android.imkit.dependent;

import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;

public class ChatUserManager {

    /** Takes the signed-in user again (from the data folder's user.json). */
    public static void updateLoginUserInfo() {
        CTChatMessageDbStore.instance().readMe();
    }
}
