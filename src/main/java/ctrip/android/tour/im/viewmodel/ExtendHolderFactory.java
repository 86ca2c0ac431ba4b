/*
 * Chat holder factory that gives every message class and sender flag a CallbackChatHolder. The
 * menu callback passed at construction is attached to each holder. getItemHolder delegates to
 * createHolder, so both entry points give the same result.
 */
package ctrip.android.tour.im.viewmodel;

import android.content.Context;

import ctrip.android.imkit.extend.ChatExtendBaseHolder;
import ctrip.android.imkit.extend.ChatExtendHolderFactory;
import ctrip.android.imkit.widget.chat.BaseChatHolder;
import ctrip.android.tour.im.callback.ChatMenuCallBack;

/**
 * 定制ui出口
 */

public class ExtendHolderFactory implements ChatExtendHolderFactory {
    private ChatMenuCallBack callback;
    private Context       context;

    public ExtendHolderFactory(Context context, ChatMenuCallBack callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public BaseChatHolder getItemHolder(Class clazz, boolean isSender) {
        // The sender flag and class reach createHolder but are not used there, so every request
        // gets the same kind of holder.
        return createHolder(clazz, isSender);
    }

    /**
     * 创建ExtendHolder，并传入菜单回调
     *
     * @param clazz    消息类型
     * @param isSender 是否自己发送
     * @return
     */
    public ChatExtendBaseHolder createHolder(Class clazz, boolean isSender) {
        CallbackChatHolder holder = new CallbackChatHolder(context);
        // A null callback is allowed; the holder is then returned without a menu callback set.
        if (callback != null) {
            holder.setMenuCallBack(callback);
        }
        return holder;
    }
}
