// Stand-in for the IM SDK's base of the module's own message holders.
package ctrip.android.imkit.extend;

import android.view.View;

import ctrip.android.imkit.widget.chat.BaseChatHolder;

public abstract class ChatExtendBaseHolder extends BaseChatHolder {

    public ChatExtendBaseHolder(View itemView) {
        super(itemView);
    }

    /** Tells the holder which conversation it is shown in; nothing to keep here. */
    public void setChatId(String chatId) {
    }
}
