/*
 * Lists the user's recent IM conversations and opens one when it is tapped, optionally carrying a
 * share card built from the launching intent. On create, a logged-in user triggers a fetch of up
 * to 100 conversations. Pull-to-refresh refetches 100 and clears the list, and load-more asks for
 * 20 after the last item's activity time. Each result is merged on the UI thread into the shared
 * conversations list, sorted, and given to the adapter, and the empty view is toggled by the
 * count. Tapping a chat or group-chat row starts the matching chat screen, and in share modes a
 * card message built here is sent along with the latest thread id.
 */
package ctrip.android.tour.im.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ctrip.android.basebusiness.activity.CtripBaseActivity;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.msg.MessageBuilder;
import ctrip.android.imlib.sdk.user.IMUserService;
import ctrip.android.tour.R;
import ctrip.android.tour.im.adapter.ConversationAdapter;
import ctrip.android.tour.im.activity.CTGroupChatActivity;
import ctrip.android.tour.im.activity.CTSingleChatActivity;
import ctrip.android.tour.im.ui.pull2refresh.XListView;
import ctrip.android.tour.im.utils.ChatEnvConfig;
import ctrip.android.tour.im.utils.ChatUtils;
import ctrip.android.tour.im.utils.DateUtils;
import ctrip.android.tour.im.utils.LoginHelper;
import ctrip.android.tour.util.TourTrackUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ClickableViewAccessibility")
public class LatestActivity extends CtripBaseActivity {

    public static boolean forceRefresh = false;
    private XListView conversationListView;
    /**
     * The one list that fetch merges, row taps and onActivityResult all work on. The adapter is
     * handed this list, so a tap position minus the header count indexes into it.
     */
    private List<IMConversation> conversations;
    private ConversationAdapter conversationAdapter;
    private RefreshListener refreshListener;
    /**
     * Card message built by buildShareCard or buildPersonCard just before a chat screen is
     * started, then read straight away to fill the intent.
     */
    private IMMessage shareMessage;
    private TextView titleText;
    /**
     * Launch mode from the intent. "groupname" shares a text card, "personcard" shares a person
     * card, and anything else just opens chats.
     */
    private String type;
    /**
     * Partner id to leave out when new conversations are merged; it only applies when type is also
     * set.
     */
    private String idName;
    private RelativeLayout bottomBar;
    private View emptyView;

    /**
     * Used only to delay the refresh and load-more work; the messages it receives do nothing
     * beyond the default handling.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ctrip_tour_im_latest_chat);
        initViews();

        // Without a logged-in user nothing is fetched, so the list stays empty until a
        // pull-to-refresh.
        if (LoginHelper.isLoggedIn()) {
            fetchConversations(null, 100, true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onStop() {
        super.onStop();
    }

    private void initViews() {
        conversations = new ArrayList<IMConversation>();
        refreshListener = new RefreshListener();
        idName = getIntent().getStringExtra("idname");
        type = getIntent().getStringExtra("type");
        titleText = (TextView) findViewById(R.id.ctrip_chat_title);
        // Only the text-share mode changes the title; every other mode keeps the layout's title.
        if ("groupname".equals(type)) {
            titleText.setText("发送给");
        }

        conversationListView = (XListView) findViewById(R.id.xlistview_conversations);
        conversationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                try {
                    // While some rows are swiped open, a tap on any row closes them instead
                    // of opening one.
                    if (conversationAdapter.hasValidSelection()) {
                        // 如果当前有选中的会话，点击列表任意一项的任何元素，都执行删除功能；
                        conversationAdapter.closeOpenItems();
                    } else {
                        // Taps on header rows give a negative adjusted position and are ignored.
                        if (pos - conversationListView.getHeaderViewsCount() >= 0) {
                            IMConversation conversation = conversations.get(pos - conversationListView.getHeaderViewsCount());
                            if (conversation != null) openConversation(conversation);
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Any touch also closes them, and that touch is consumed so it opens nothing.
        // Otherwise returning false lets the list still scroll and deliver item clicks.
        conversationListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (conversationAdapter.hasValidSelection()) {
                    conversationAdapter.closeOpenItems();
                    return true;
                }

                return false;
            }
        });

        conversationListView.setPullLoadEnable(true);
        conversationListView.setPullRefreshEnable(true);
        conversationListView.setXListViewListener(refreshListener);
        conversationAdapter = new ConversationAdapter(this);
        // 设置会话数量变化监听器
        conversationAdapter.setOnCountChangedListener(new ConversationAdapter.OnCountChangedListener() {
            @Override
            public void onCountChanged(int count) {
                updateEmptyState(count);// 根据会话数量更新空状态显示
            }
        });
        conversationListView.setAdapter(conversationAdapter);
        findViewById(R.id.ctrip_chat_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 初始化空状态页面
        emptyView = findViewById(R.id.empty_conversation_view);

        bottomBar = (RelativeLayout) findViewById(R.id.ctrip_bottom_bar_view);
        // PageCode and PageDescription are inherited from the base activity. The description
        // carries the current user id.
        PageCode = "IM_messagelist";
        PageDescription = "ownerId:" + LoginHelper.getUserId();
    }

    /**
     * 更新空状态显示
     *
     * @param conversationCount 会话数量
     */
    private void updateEmptyState(int conversationCount) {
        if (conversationCount == 0) {
            // 显示空状态
            emptyView.setVisibility(View.VISIBLE);
            conversationListView.setVisibility(View.GONE);
        } else {
            // 显示会话列表
            emptyView.setVisibility(View.GONE);
            conversationListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts to the UI thread, gives the adapter the whole list and updates the empty view. A null
     * or empty list shows the empty view.
     */
    private void refreshConversations() {
        runOnUiThread(new Runnable() {
            public void run() {
                conversationAdapter.setConversations(conversations);
                // 数据刷新后更新空状态
                int count = conversations != null ? conversations.size() : 0;
                updateEmptyState(count);
            }
        });
    }

    /**
     * startPosition null means start from the beginning. The clear flag travels with the callback,
     * so clearing happens only once results arrive.
     */
    private void fetchConversations(String startPosition, int count, final boolean clear) {
        IMConversationService conversationService = (IMConversationService) IMSDK.getService(IMConversationService.class);
        conversationService.fetchConversationList(startPosition, count, true, new ConversationsCallback(clear));
    }

    private class ConversationsCallback implements IMResultCallBack<List<IMConversation>> {
        private final boolean clear;

        /**
         * Holds one fetch result for the UI thread, where clearing, tracking, merging and the
         * adapter update run in that order.
         */
        private class MergeRunnable implements Runnable {
            private final List list;

            MergeRunnable(List list) {
                this.list = list;
            }

            @Override
            public void run() {
                // Clearing happens here rather than when the request is sent, so a refresh that
                // returns nothing keeps the old rows.
                if (clear) {
                    conversations.clear();
                }
                HashMap hashMap = new HashMap();
                hashMap.put("ChannelCode", ChatEnvConfig.defaultCode);
                hashMap.put("UID", LoginHelper.getUserId());
                // The tracked Amount is the size of this batch, not of the merged list, and Status
                // is always "true" here.
                hashMap.put("Amount", this.list.size());
                hashMap.put("Status", "true");
                TourTrackUtil.logAction("im_api_getmessagelist", hashMap);
                // Merging comes before the refresh so the adapter gets the sorted list.
                LatestActivity.this.mergeConversations(this.list);
                LatestActivity.this.refreshConversations();
            }
        }

        ConversationsCallback(boolean clear) {
            this.clear = clear;
        }

        @Override
        public void onResult(IMResultCallBack.ErrorCode errorCode, List<IMConversation> list, Exception exc) {
            // A null or empty list ends here with no change and no tracking. Any non-empty list is
            // merged whatever errorCode says.
            if (list == null || list.size() <= 0) {
                return;
            }
            runOnUiThread(new MergeRunnable(list));
        }
    }

    private void stopRefreshing() {
        // Ends both the refresh and load-more spinners. The refresh time updates only while the
        // network is up; otherwise a long toast reports it.
        conversationListView.stopRefresh();
        conversationListView.stopLoadMore();

        // 检查网络是否可用
        if (ChatUtils.isNetworkAvailable(this)) {
            // 更新刷新时间
            conversationListView.setRefreshTime(DateUtils.formatTimestamp(System.currentTimeMillis()));
        } else {
            Toast.makeText(this, R.string.chat_network_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A duplicate is found with contains and indexOf, so it depends on IMConversation's equals. An
     * existing entry is replaced in place, and a new one is appended unless it belongs to the
     * idName partner. Example: with type "groupname" and idName "g1", a new conversation with
     * partner "g1" is dropped and one with "g2" is added, while an entry for "g1" already in the
     * list would still be updated. The list is then sorted in IMConversation's natural order.
     */
    private void mergeConversations(List<IMConversation> conversations) {
        if (conversations != null && conversations.size() > 0) {
            // Locks on the shared list while it is changed and sorted.
            synchronized (this.conversations) {
                for (IMConversation conversation : conversations) {
                    if (this.conversations.contains(conversation)) {
                        int indexOf = this.conversations.indexOf(conversation);
                        this.conversations.set(indexOf, conversation);
                    } else {
                        String partnerId = conversation.getPartnerId();
                        // If any of type, idName or the partner id is empty, nothing is filtered
                        // out.
                        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(idName) || TextUtils.isEmpty(partnerId)) {
                            this.conversations.add(conversation);
                        } else {
                            if (!idName.equals(partnerId)) {
                                this.conversations.add(conversation);
                            }
                        }
                    }
                }
                Collections.sort(this.conversations);
            }
        }
    }

    class RefreshListener implements XListView.XListViewListener {

        @Override
        public void onRefresh() {
            // After 1 s the spinners stop and the first 100 are fetched again with clearing. With
            // no network, stopRefreshing also runs at 500 ms, so the toast appears then and again
            // at 1 s if the device is still offline, and the refetch is still sent.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 更新数据
                    stopRefreshing();
                    fetchConversations(null, 100, true);
                }
            }, 1000);
            if (!ChatUtils.isNetworkAvailable(LatestActivity.this)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopRefreshing();
                    }
                }, 500);
            }
        }

        @Override
        public void onLoadMore() {
            // Fetches 20 more, starting after the last item's lastActivityTime (from the start when
            // the list is empty), without clearing.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopRefreshing();
                    fetchConversations(conversations.isEmpty() ? null : conversations.get(conversations.size() - 1).getLastActivityTime(), 20, false);
                }
            }, 1000);
        }

    }

    /**
     * Acts only when the bar is not already visible, and then also removes any click and touch
     * listener from it.
     */
    public void showBottomBar() {
        if (bottomBar != null && bottomBar.getVisibility() != View.VISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.setOnClickListener(null);
            bottomBar.setOnTouchListener(null);
        }
    }

    public void hideBottomBar() {
        if (bottomBar != null && bottomBar.getVisibility() == View.VISIBLE) bottomBar.setVisibility(View.GONE);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result code is checked, and removal relies on data holding partner_id. The loop
        // stops right after remove, because iterating on after changing the list would throw
        // ConcurrentModificationException. Only the first matching partner, compared without case,
        // is removed.
        if (resultCode == 1001) {
            String partnerId = data.getStringExtra("partner_id");
            for (IMConversation conversation : conversations) {
                if (conversation.getPartnerId().equalsIgnoreCase(partnerId)) {
                    // 删除会话并刷新
                    conversations.remove(conversation);
                    refreshConversations();
                    break;
                }
            }
        }
    }

    private void openConversation(IMConversation conversation) {
        String threadId = "";
        // threadId comes from the latest stored message for this partner, or "" if there is none.
        // It is sent with the share message.
        IMMessage message = CTChatMessageDbStore.instance().latestMessageForConversation(conversation.getPartnerId
                ());
        if (message != null) {
            threadId = message.getThreadId();
        }
        // Single chats open CTSingleChatActivity with uid and, when the user is known, their
        // bizType. Group chats open CTGroupChatActivity with gid. Any other conversation type
        // opens nothing.
        if ("chat".equals(conversation.getType())) {
            IMUserInfo userInfo = ((IMUserService) IMSDK.getService(IMUserService.class)).userInfo(conversation
                    .getPartnerId());
            Intent intent = new Intent(this, CTSingleChatActivity.class);
            String uid = conversation.getPartnerId();
            intent.putExtra("uid", uid);
            if (userInfo != null) intent.putExtra("bizType", userInfo.getBizType());
            if (!TextUtils.isEmpty(type) && type.equals("groupname")) {// 传入的是文字分享
                buildShareCard("chat", uid);
                // The thread id is set on the card message and also sent as its own extra.
                shareMessage.setThreadId(threadId);
                intent.putExtra("chat_message_share", shareMessage);
                intent.putExtra("mThreadId", threadId);
                this.startActivity(intent);
            } else if (!TextUtils.isEmpty(type) && type.equals("personcard")) {// 传入的是个人名片分享
                buildPersonCard("chat", uid);
                shareMessage.setThreadId(threadId);
                intent.putExtra("chat_message_share", shareMessage);
                intent.putExtra("mThreadId", threadId);
                this.startActivity(intent);
            } else {
                this.startActivity(intent);
            }
        } else if ("groupchat".equals(conversation.getType())) {
            Intent intent = new Intent(this, CTGroupChatActivity.class);
            String uid = conversation.getPartnerId();
            intent.putExtra("gid", uid);
            if (!TextUtils.isEmpty(type) && type.equals("groupname")) {
                buildShareCard("groupchat", uid);
                shareMessage.setThreadId(threadId);
                intent.putExtra("chat_message_share", shareMessage);
                intent.putExtra("mThreadId", threadId);
                // Group chats are started for result so that a 1001 result code can remove the row
                // in onActivityResult.
                this.startActivityForResult(intent, 1001);
            } else if (!TextUtils.isEmpty(type) && type.equals("personcard")) {
                buildPersonCard("groupchat", uid);
                shareMessage.setThreadId(threadId);
                intent.putExtra("chat_message_share", shareMessage);
                intent.putExtra("mThreadId", threadId);
                this.startActivityForResult(intent, 1001);
            } else {
                this.startActivityForResult(intent, 1001);
            }
        }
    }

    /**
     * Card fields come from the textTitle, textDesc, urlAvatar and clickUrl extras, each replaced
     * by "" when absent. The message is built as CHAT when chatType is "chat" and as GROUP_CHAT
     * otherwise. Its content is then set to an IMCardMessage holding the same four values.
     * Exceptions are only printed.
     */
    private void buildShareCard(String chatType, String uid) {
        try {
            Intent intent = getIntent();
            String textTitle = intent.getStringExtra("textTitle");
            String textDesc = intent.getStringExtra("textDesc");
            String urlAvatar = intent.getStringExtra("urlAvatar");
            String url = intent.getStringExtra("clickUrl");
            textTitle = TextUtils.isEmpty(textTitle) ? "" : textTitle;
            textDesc = TextUtils.isEmpty(textDesc) ? "" : textDesc;
            urlAvatar = TextUtils.isEmpty(urlAvatar) ? "" : urlAvatar;
            url = TextUtils.isEmpty(url) ? "" : url;
            if (chatType.equals("chat")) {
                shareMessage = MessageBuilder.creatCardMessageWithImageUrl(ConversationType.CHAT, uid, textTitle, textDesc
                        , urlAvatar, url);
            } else {
                shareMessage = MessageBuilder.creatCardMessageWithImageUrl(ConversationType.GROUP_CHAT, uid, textTitle, textDesc
                        , urlAvatar, url);
            }
            IMCardMessage cardMessage = new IMCardMessage();
            cardMessage.setTitle(textTitle);
            cardMessage.setContent(textDesc);
            cardMessage.setImageUrl(urlAvatar);
            cardMessage.setClickUrl(url);
            shareMessage.setContent(cardMessage);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Works like buildShareCard, but reads nickname, location, avatar and infourl. The click URL
     * is not defaulted to "", so a missing infourl is passed as null.
     */
    private void buildPersonCard(String chatType, String uid) {
        try {
            Intent intent = getIntent();
            String textTitle = intent.getStringExtra("nickname");
            String textDesc = intent.getStringExtra("location");
            String urlAvatar = intent.getStringExtra("avatar");
            String url = intent.getStringExtra("infourl");
            textTitle = TextUtils.isEmpty(textTitle) ? "" : textTitle;
            System.out.println("textDesc---------->" + textDesc);
            textDesc = TextUtils.isEmpty(textDesc) ? "" : textDesc;
            urlAvatar = TextUtils.isEmpty(urlAvatar) ? "" : urlAvatar;
            if (chatType.equals("chat")) {
                shareMessage = MessageBuilder.creatCardMessageWithImageUrl(ConversationType.CHAT, uid, textTitle, textDesc
                        , urlAvatar, url);
            } else {
                shareMessage = MessageBuilder.creatCardMessageWithImageUrl(ConversationType.GROUP_CHAT, uid, textTitle, textDesc
                        , urlAvatar, url);
            }
            IMCardMessage cardMessage = new IMCardMessage();
            cardMessage.setTitle(textTitle);
            cardMessage.setImageUrl(urlAvatar);
            cardMessage.setClickUrl(url);
            cardMessage.setContent(textDesc);
            shareMessage.setContent(cardMessage);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }
}
