// Stand-in for the IM SDK's group manager: reloads a group's members in the background.
package ctrip.android.imkit.manager;

import ctrip.android.imkit.viewmodel.events.LoadGroupInfoEvent;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.manager.EventBusManager;

public class ChatGroupManager {
    private static final ChatGroupManager instance = new ChatGroupManager();

    public static ChatGroupManager instance() {
        return instance;
    }

    /** Reads the group's members again, then posts a LoadGroupInfoEvent. */
    public void loadGroupMembers(final String groupId) {
        new Thread(() -> {
            CTChatMessageDbStore.instance().reloadMembers(groupId);
            EventBusManager.post(new LoadGroupInfoEvent());
        }).start();
    }
}
