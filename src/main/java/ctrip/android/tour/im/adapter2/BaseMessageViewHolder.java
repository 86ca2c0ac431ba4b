/*
 * Base row for chat lists, typed by the message content class. The constructor forces every item
 * view to screen width and wrap-content height, overwriting params from inflation. bindMessage is
 * an empty default that subclasses override.
 */
package ctrip.android.tour.im.adapter2;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;

/**
 * <p/>
 * 消息列表项抽象
 *
 */
public abstract class BaseMessageViewHolder <T extends IMMessageContent> extends RecyclerView.ViewHolder {
    public BaseMessageViewHolder(View itemView) {
        super(itemView);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(itemView.getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(lp);
    }
    public void bindMessage(IMMessage message,T chatMessage, int position) {

    }
}
