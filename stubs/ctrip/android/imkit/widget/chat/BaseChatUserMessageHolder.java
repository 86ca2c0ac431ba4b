// Stand-in for the IM SDK's row of a user's message: avatar, name, and a bubble holding the
// layout contentResId() (none when it is 0), with a "!" under it when sending failed.
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.model.IMMessageContent;

public abstract class BaseChatUserMessageHolder<T extends IMMessageContent> extends BaseChatHolder {
    final ImageView avatar;
    final LinearLayout bubble;
    private final TextView name;
    private final TextView status;

    public BaseChatUserMessageHolder(Context context, boolean isSender) {
        super(new LinearLayout(context));
        int avatarSize = (int) (40 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = (LinearLayout) itemView;
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(avatarSize / 4, avatarSize / 4, avatarSize / 4, avatarSize / 4);
        avatar = new ImageView(context);
        avatar.setBackgroundColor(Color.LTGRAY);
        bubble = new LinearLayout(context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setGravity(isSender ? Gravity.END : Gravity.START);
        bubble.setPadding(avatarSize / 4, 0, avatarSize / 4, 0);
        name = new TextView(context);
        bubble.addView(name);
        if (contentResId() != 0)
            LayoutInflater.from(context).inflate(contentResId(), bubble, true);
        status = new TextView(context);
        status.setText("!");
        status.setTextColor(Color.RED);
        bubble.addView(status);
        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (isSender) {
            row.addView(bubble, bubbleParams);
            row.addView(avatar, avatarSize, avatarSize);
        } else {
            row.addView(avatar, avatarSize, avatarSize);
            row.addView(bubble, bubbleParams);
        }
    }

    /** Binds the sender's name (others' messages only) and the failed mark. */
    public void setData(ImkitChatMessage message, IMMessageContent content) {
        ImkitChatMessage.UserInfo user = message.getUserInfo();
        name.setText(user != null && user.userName != null ? user.userName : message.getSenderJId());
        name.setVisibility(message.getMessageDirection() == MessageDirection.SEND ? View.GONE : View.VISIBLE);
        status.setVisibility(message.getSendStatus() == MessageSendStatus.ERROR ? View.VISIBLE : View.GONE);
    }

    /** What a long press on the bubble offers; null for nothing. */
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Collections.singletonList(ChatMessageManager.PopActions.SHARE);
    }

    protected abstract int contentResId();
}
