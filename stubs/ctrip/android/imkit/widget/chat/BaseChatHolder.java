// Stand-in for the IM SDK's base of a message row in the chat list.
package ctrip.android.imkit.widget.chat;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;

public abstract class BaseChatHolder extends RecyclerView.ViewHolder {

    public BaseChatHolder(View itemView) {
        super(itemView);
    }

    public abstract void setData(ImkitChatMessage message, IMMessageContent content);
}
