/*
 * Chat holder factory that ignores the message class and sender flag.
 */
package ctrip.android.tour.im.viewmodel;

import android.content.Context;

import ctrip.android.imkit.extend.ChatExtendHolderFactory;
import ctrip.android.imkit.widget.chat.BaseChatHolder;

public class DefaultHolderFactory implements ChatExtendHolderFactory {
    private Context context;
    public DefaultHolderFactory(Context context){
        this.context = context;
    }

    @Override
    public BaseChatHolder getItemHolder(Class customMsgClass, boolean isSender) {
        // Every request yields a fresh MenuCardHolder bound to the stored context, with the sender
        // flag fixed to false.
        return new MenuCardHolder(context, false);
    }

}
