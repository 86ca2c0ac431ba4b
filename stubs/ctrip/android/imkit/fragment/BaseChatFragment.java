// Stand-in for the IM SDK's chat screen shared by single and group chats, built in code: a title
// bar (back, unread count, title, settings entry), the notice areas, the message list and the
// input bar. The hooks run where a chat runs them: generatePageCode, onMessageFirstLoad (with the
// first page) and showUnreadMsgCount/refreshUnreadCount in onActivityCreated; sendTextMessage on
// Send; setMessageParams before each send and messageSent when it is reported; back on the back
// arrow; onAvatarClick, reSendChatMessage and shareStart from the list (see ChatMessageAdapter),
// shareFinish/shareCancel when the share returns.
package ctrip.android.imkit.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.widget.chat.ChatMessageAdapter;
import ctrip.android.imkit.widget.chat.ChatMessageInputBar;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.msg.IMChatService;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

public abstract class BaseChatFragment extends BaseFragment {
    private static final int PAGE_SIZE = 20;
    private static final int PICK_IMAGE_REQUEST = 2001;

    protected ChatActivity.Options chatOptions;
    protected String chatId;
    protected ChatDetailContact.IPresenter mPresenter;
    protected View chat_titles_layout;
    protected TextView tvTitle;
    protected View settingView;
    protected View vsChatNotice;
    protected LinearLayout llExtendNotice;
    protected ChatMessageInputBar chatMessageInputBar;
    protected EditText chat_input;
    protected int unReadMessageCount;

    private final List<IMMessage> messages = new ArrayList<>();
    private ChatMessageAdapter adapter;
    private RecyclerView messageList;
    private TextView unreadView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatId = chatOptions == null ? null : chatOptions.chatId;
        mPresenter = new ChatPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView backView = new TextView(context);
        backView.setText("<");
        backView.setPadding(32, 24, 32, 24);
        backView.setOnClickListener(v -> back());
        unreadView = new TextView(context);
        tvTitle = new TextView(context);
        tvTitle.setTextSize(18);
        tvTitle.setGravity(Gravity.CENTER);
        TextView settings = new TextView(context);
        settings.setText("...");
        settings.setPadding(32, 24, 32, 24);
        settingView = settings;
        titleBar.addView(backView);
        titleBar.addView(unreadView);
        titleBar.addView(tvTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleBar.addView(settingView);
        chat_titles_layout = titleBar;
        root.addView(titleBar);

        vsChatNotice = new TextView(context);
        vsChatNotice.setVisibility(View.GONE);
        root.addView(vsChatNotice);
        llExtendNotice = new LinearLayout(context);
        llExtendNotice.setVisibility(View.GONE);
        root.addView(llExtendNotice);

        messageList = new RecyclerView(context);
        messageList.setLayoutManager(new LinearLayoutManager(context));
        adapter = new ChatMessageAdapter(this, chatId, messages);
        messageList.setAdapter(adapter);
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy < 0 && !recyclerView.canScrollVertically(-1))
                    loadOlderMessages();
            }
        });
        root.addView(messageList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        chatMessageInputBar = new ChatMessageInputBar(context);
        chat_input = chatMessageInputBar.input;
        chatMessageInputBar.sendButton.setOnClickListener(v -> {
            String text = chat_input.getText().toString();
            if (TextUtils.isEmpty(text.trim()))
                return;
            chat_input.setText("");
            sendTextMessage(text);
        });
        root.addView(chatMessageInputBar);
        return root;
    }

    /** Loads the first page of the conversation, then sends chatOptions.chatMessage if there is one. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("imkit", "page " + generatePageCode() + ", chat " + generateChatId());
        if (needFileSendEntrance())
            chatMessageInputBar.addPanelItem(null, "Image",
                    v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST));

        CTChatMessageDbStore store = CTChatMessageDbStore.instance();
        List<IMMessage> stored = store.messages(generateChatId());
        List<IMMessage> firstPage = new ArrayList<>(stored.subList(Math.max(0, stored.size() - PAGE_SIZE), stored.size()));
        store.markRead(generateChatId());
        messages.clear();
        messages.addAll(firstPage);
        adapter.notifyDataSetChanged();
        scrollToBottom();
        onMessageFirstLoad(firstPage);

        if (showUnreadMsgCount()) {
            int unread = 0;
            for (IMConversation conversation : store.conversations())
                unread += conversation.getUnReadCount();
            refreshUnreadCount(false, unread);
        }

        if (chatOptions != null && chatOptions.chatMessage != null) {
            IMMessage message = chatOptions.chatMessage;
            chatOptions.chatMessage = null;
            mPresenter.sendMessage(message);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            IMMessage message = new IMMessage();
            message.setContent(new IMImageMessage(data.getData().toString(), data.getData().toString()));
            mPresenter.sendMessage(message);
        } else if (requestCode == ChatMessageAdapter.SHARE_REQUEST) {
            if (resultCode == Activity.RESULT_OK)
                shareFinish(true);
            else
                shareCancel();
        }
    }

    /** Closes the input panel when it is open, else finishes the screen; always consumed. */
    public boolean back() {
        if (!chatMessageInputBar.closePanel())
            getActivity().finish();
        return true;
    }

    public String generateChatId() {
        return chatId;
    }

    protected String generatePageCode() {
        return "";
    }

    public abstract ConversationType generateConversationType();

    protected boolean needFileSendEntrance() {
        return false;
    }

    protected boolean showUnreadMsgCount() {
        return true;
    }

    /** Shows the unread count of the other conversations: added to when fromTCP, else replaced. */
    public void refreshUnreadCount(boolean fromTCP, int count) {
        unReadMessageCount = fromTCP ? unReadMessageCount + count : count;
        unreadView.setText(unReadMessageCount > 0 ? String.valueOf(Math.min(unReadMessageCount, 99)) : "");
    }

    /** True when the text must not be sent. */
    public boolean isTextInvalid(String text) {
        return false;
    }

    /** Send was tapped with this text. */
    protected void sendTextMessage(String text) {
        if (!isTextInvalid(text))
            mPresenter.sendTextMessage(text);
    }

    /** Runs on every outgoing message before it is sent. */
    public void setMessageParams(IMMessage message) {
    }

    /** A send was reported, SENT or ERROR. */
    public void messageSent(IMMessage message, MessageSendStatus status) {
        adapter.notifyDataSetChanged();
    }

    public void onMessageFirstLoad(List<IMMessage> messages) {
    }

    public void onAvatarClick(ImkitChatMessage message, boolean isLongClick, ImageView avatarView) {
    }

    /** A failed message was tapped: it is sent again. */
    public void reSendChatMessage(IMMessage message, boolean fromTCP) {
        mPresenter.sendMessage(message);
    }

    public void shareStart() {
    }

    public void shareFinish(boolean success) {
    }

    public void shareCancel() {
    }

    /** Shows only, sends nothing. */
    protected void addExtendMessages(List<IMMessage> list) {
        messages.addAll(list);
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    /** Shows the conversation's stored messages that are not shown yet; callable from any thread. */
    public void pullLatestMessages() {
        final List<IMMessage> stored = CTChatMessageDbStore.instance().messages(generateChatId());
        ThreadUtils.runOnUiThread(() -> {
            if (!isAdded())
                return;
            long oldest = messages.isEmpty() ? 0 : messages.get(0).getSentTime();
            for (IMMessage message : stored)
                if (!messages.contains(message) && message.getSentTime() >= oldest)
                    messages.add(message);
            CTChatMessageDbStore.instance().markRead(generateChatId());
            adapter.notifyDataSetChanged();
            scrollToBottom();
        });
    }

    protected void scrollToBottom() {
        if (!messages.isEmpty())
            messageList.scrollToPosition(messages.size() - 1);
    }

    private void loadOlderMessages() {
        if (messages.isEmpty())
            return;
        List<IMMessage> older = new ArrayList<>();
        for (IMMessage message : CTChatMessageDbStore.instance().messages(generateChatId()))
            if (message.getSentTime() < messages.get(0).getSentTime())
                older.add(message);
        older = older.subList(Math.max(0, older.size() - PAGE_SIZE), older.size());
        messages.addAll(0, older);
        adapter.notifyItemRangeInserted(0, older.size());
    }

    private class ChatPresenter implements ChatDetailContact.IPresenter {

        /** Fills in what the message lacks, runs setMessageParams, shows it and sends it. */
        @Override
        public void sendMessage(final IMMessage message) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                ThreadUtils.runOnUiThread(() -> sendMessage(message));
                return;
            }
            if (message.getPartnerJId() == null)
                message.setPartnerJId(generateChatId());
            if (message.getConversationType() == null)
                message.setConversationType(generateConversationType());
            if (message.getSenderJId() == null)
                message.setSenderJId(CTChatMessageDbStore.instance().me());
            message.setMessageDirection(MessageDirection.SEND);
            message.setSendStatus(MessageSendStatus.SENDING);
            message.setReceivedStatus(MessageReceivedStatus.READ);
            message.setSentTime(System.currentTimeMillis());
            message.setReceivedTime(message.getSentTime());
            setMessageParams(message);
            if (!messages.contains(message))
                messages.add(message);
            adapter.notifyDataSetChanged();
            scrollToBottom();
            IMSDK.getService(IMChatService.class).sendMessage(message, (errorCode, sent, exception) -> messageSent(message, message.getSendStatus()));
        }

        @Override
        public void sendTextMessage(String text) {
            IMMessage message = new IMMessage();
            message.setContent(new IMTextMessage(text));
            sendMessage(message);
        }
    }
}
