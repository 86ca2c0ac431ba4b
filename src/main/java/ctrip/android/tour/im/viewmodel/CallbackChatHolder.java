/*
 * Shows an order card in a chat. It inflates the card layout and, in setData, fills the title and
 * description from the custom message's JSON content. A tap passes the extendInfo value from the
 * card's ext object, together with the message, to the menu callback.
 */
package ctrip.android.tour.im.viewmodel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ctrip.android.imkit.extend.ChatExtendBaseHolder;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.tour.R;
import ctrip.android.tour.im.callback.ChatMenuCallBack;
import ctrip.android.tour.im.utils.CommonUtils;
import ctrip.base.component.CtripBaseApplication;

/**
 * 订单卡片（CTL01/CTL02）的holder：显示标题和描述，点击时把卡片ext里的订单信息交给菜单回调
 */
public class CallbackChatHolder extends ChatExtendBaseHolder {

    private ChatMenuCallBack menuCallBack;
    private TextView titleView;
    private TextView descView;

    public CallbackChatHolder(Context context) {
        // A null context falls back to the application instance; the layout is inflated without a
        // parent.
        super(LayoutInflater.from(context == null ? CtripBaseApplication.getInstance() : context).inflate(R.layout.ct_im_chat_item_order_card, null));
        this.titleView = (TextView) itemView.findViewById(R.id.order_card_title);
        this.descView = (TextView) itemView.findViewById(R.id.order_card_desc);
    }

    public void setMenuCallBack(ChatMenuCallBack menuCallBack) {
        this.menuCallBack = menuCallBack;
    }

    @Override
    public void setData(final ImkitChatMessage imkitChatMessage, IMMessageContent imMessageContent) {
        // Other content types leave the views and click listener as they were, which on a reused
        // holder means the previous card's data.
        if (imMessageContent instanceof IMCustomMessage) {
            String card = ((IMCustomMessage) imMessageContent).getContent();
            titleView.setText(CommonUtils.getJsonString(card, "title"));
            descView.setText(CommonUtils.getJsonString(card, "desc"));
            // ext is read as a JSON string first, then extendInfo is read from inside it.
            final String order = CommonUtils.getJsonString(CommonUtils.getJsonString(card, "ext"), "extendInfo");
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is read at tap time, so a callback set after setData still
                    // receives the tap.
                    if (menuCallBack != null) {
                        menuCallBack.orderOnClick(order, imkitChatMessage);
                    }
                }
            });
        }
    }
}
