// Stand-in for the IM SDK's chat list adapter: shows each message through the holder registered
// for it (ChatMessageHolderFactory), else as text, system messages as a notice line. Taps, unless the
// holder takes the row's tap itself: a failed message is sent again, a system message posts
// SystemCustomMessageClickEvent; an avatar calls onAvatarClick (long press: isLongClick), a long
// press on a bubble offering SHARE shares its text.
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import ctrip.android.imkit.extend.ChatExtendBaseHolder;
import ctrip.android.imkit.extend.ChatExtendHolderFactory;
import ctrip.android.imkit.fragment.BaseChatFragment;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.SystemCustomMessageClickEvent;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMLocationMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMTextMessage;

public class ChatMessageAdapter extends RecyclerView.Adapter<BaseChatHolder> {
    public static final int SHARE_REQUEST = 2002;
    // view types: 0 notice, 2/3 text (received/sent), 4 + 2 * index (+1 sent) for factories[index]
    private final List<ChatExtendHolderFactory> factories = new ArrayList<>();
    private final List<Class<? extends IMMessageContent>> classes = new ArrayList<>();
    private final BaseChatFragment chat;
    private final String chatId;
    private final List<IMMessage> messages;

    public ChatMessageAdapter(BaseChatFragment chat, String chatId, List<IMMessage> messages) {
        this.chat = chat;
        this.chatId = chatId;
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        IMMessage message = messages.get(position);
        int sent = message.getMessageDirection() == MessageDirection.SEND ? 1 : 0;
        IMMessageContent content = message.getContent();
        ChatExtendHolderFactory factory = ChatMessageHolderFactory.factoryFor(content);
        if (factory == null)
            return content instanceof IMCustomSysMessage ? 0 : 2 + sent;
        int index = 0;
        while (index < factories.size() && !(factories.get(index) == factory && classes.get(index) == content.getClass()))
            index++;
        if (index == factories.size()) {
            factories.add(factory);
            classes.add(content.getClass());
        }
        return 4 + 2 * index + sent;
    }

    @NonNull
    @Override
    public BaseChatHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        if (viewType == 0)
            return new NoticeHolder(context);
        if (viewType < 4)
            return new TextHolder(context, viewType == 3);
        int index = (viewType - 4) / 2;
        BaseChatHolder holder = factories.get(index).getItemHolder(classes.get(index), viewType % 2 == 1);
        if (holder instanceof ChatExtendBaseHolder)
            ((ChatExtendBaseHolder) holder).setChatId(chatId);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseChatHolder holder, int position) {
        final IMMessage message = messages.get(position);
        final ImkitChatMessage item = new ImkitChatMessage(message);
        holder.itemView.setOnClickListener(v -> {
            if (message.getSendStatus() == MessageSendStatus.ERROR)
                chat.reSendChatMessage(message, false);
            else if (message.getContent() instanceof IMCustomSysMessage)
                EventBusManager.post(new SystemCustomMessageClickEvent(item));
        });
        holder.setData(item, message.getContent());
        if (holder instanceof BaseChatUserMessageHolder) {
            final BaseChatUserMessageHolder<?> userHolder = (BaseChatUserMessageHolder<?>) holder;
            userHolder.avatar.setOnClickListener(v -> chat.onAvatarClick(item, false, userHolder.avatar));
            userHolder.avatar.setOnLongClickListener(v -> {
                chat.onAvatarClick(item, true, userHolder.avatar);
                return true;
            });
            List<ChatMessageManager.PopActions> actions = userHolder.getPopActions();
            if (actions != null && actions.contains(ChatMessageManager.PopActions.SHARE))
                userHolder.bubble.setOnLongClickListener(v -> {
                    chat.shareStart();
                    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, describe(message.getContent()));
                    chat.startActivityForResult(Intent.createChooser(send, null), SHARE_REQUEST);
                    return true;
                });
        }
    }

    private static String describe(IMMessageContent content) {
        if (content instanceof IMTextMessage)
            return ((IMTextMessage) content).getText();
        if (content instanceof IMCardMessage)
            return ((IMCardMessage) content).getTitle() + "\n" + ((IMCardMessage) content).getContent();
        if (content instanceof IMImageMessage)
            return "[image] " + ((IMImageMessage) content).getImageUrl();
        if (content instanceof IMAudioMessage)
            return "[audio]";
        if (content instanceof IMLocationMessage)
            return "[location]";
        if (content instanceof IMCustomMessage)
            return JSON.parseObject(((IMCustomMessage) content).getContent()).getString("title");
        if (content instanceof IMCustomSysMessage)
            return JSON.parseObject(((IMCustomSysMessage) content).getContent()).getString("title");
        return "";
    }

    private static class TextHolder extends BaseChatUserMessageHolder<IMMessageContent> {
        private final TextView text;

        TextHolder(Context context, boolean isSender) {
            super(context, isSender);
            text = new TextView(context);
            text.setTextColor(Color.BLACK);
            bubble.addView(text, 1);
        }

        @Override
        public void setData(ImkitChatMessage message, IMMessageContent content) {
            super.setData(message, content);
            text.setText(describe(content));
        }

        @Override
        protected int contentResId() {
            return 0;
        }
    }

    private static class NoticeHolder extends BaseChatHolder {

        NoticeHolder(Context context) {
            super(new TextView(context));
            TextView text = (TextView) itemView;
            text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Color.GRAY);
        }

        @Override
        public void setData(ImkitChatMessage message, IMMessageContent content) {
            ((TextView) itemView).setText(describe(content));
        }
    }
}
