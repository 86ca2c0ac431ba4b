/*
 * Shows a system hint message as plain text, or as a tappable prompt when the text contains the
 * settings marker "去设置". setData only acts on CTSystemChatExtendMessage content. For hints
 * containing the marker, it colors the marker blue and makes the whole text open a user-settings
 * H5 page. Plain hints clear any earlier click listener.
 */
package ctrip.android.tour.im.viewmodel;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ctrip.android.imkit.extend.ChatExtendBaseHolder;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.tour.R;
import ctrip.android.tour.business.config.TourConfig;
import ctrip.android.view.h5.CtripH5Manager;
import ctrip.base.component.CtripBaseApplication;

/**
 * 用来展示系统提示的holder
 */

public class SystemHintHolder extends ChatExtendBaseHolder {

    private String chatId;
    private Context context;
    private TextView textView;

    public SystemHintHolder(Context context, String chatId) {
        // A null context falls back to the application instance for inflation only; the field
        // below still stores the value as passed.
        super(LayoutInflater.from(context == null ? CtripBaseApplication.getInstance() : context).inflate(R.layout.ct_im_chat_item_system_hint, null));
        this.context = context;
        this.chatId = chatId;
        this.textView = (TextView) itemView.findViewById(R.id.textView);
    }

    @Override
    public void setChatId(String chatId) {
        super.setChatId(chatId);
    }

    @Override
    public void setData(ImkitChatMessage imkitChatMessage, IMMessageContent imMessageContent) {
        // Content of any other type leaves the text view unchanged.
        if (imMessageContent instanceof CTSystemChatExtendMessage) {
            CTSystemChatExtendMessage message = (CTSystemChatExtendMessage) imMessageContent;
            String content = message.getContent();
            // Only the first occurrence of the marker is colored; the click listener is on the
            // whole text view, not on the colored span.
            if (content.indexOf("去设置") != -1) {
                SpannableStringBuilder style = new SpannableStringBuilder(content);
                int shezhiIndex = content.indexOf("去设置");
                int shezhiEndIndex = shezhiIndex + "去设置".length();
                style.setSpan(new ForegroundColorSpan(Color.BLUE), shezhiIndex, shezhiEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(style);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The page address is the environment H5 base URL from TourConfig with the
                        // user-edit path appended.
                        String url = TourConfig.getInstance().GetEnvH5URL() + "vacations/vtm/userEdit?fromsign=chat";
                        CtripH5Manager.openUrl(context, url, null);
                    }
                });
            } else {
                textView.setText(content);
                // Clearing the listener stops a holder that earlier showed the settings hint from
                // opening that page when it later shows plain text.
                textView.setOnClickListener(null);
            }
        }
    }
}
