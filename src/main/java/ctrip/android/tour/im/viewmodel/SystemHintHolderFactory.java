/*
 * Chat holder factory that returns a new SystemHintHolder for every request. Each holder is built
 * from the context and conversation id given at construction.
 */
package ctrip.android.tour.im.viewmodel;

import android.content.Context;

import ctrip.android.imkit.extend.ChatExtendBaseHolder;
import ctrip.android.imkit.extend.ChatExtendHolderFactory;
import ctrip.android.imkit.widget.chat.BaseChatHolder;

public class SystemHintHolderFactory implements ChatExtendHolderFactory {

    private Context context;
    private String chatId;

    public SystemHintHolderFactory(Context context, String conversationId) {
        this.context = context;
        this.chatId = conversationId;
    }

    @Override
    public BaseChatHolder getItemHolder(Class customMsgClass, boolean isSender) {
        // The class and sender flag are passed on but not used, so all message types get the same
        // hint holder.
        return createHolder(customMsgClass, isSender);
    }

    public ChatExtendBaseHolder createHolder(Class customMsgClass, boolean isSender) {
        return new SystemHintHolder(context, chatId);
    }
}
