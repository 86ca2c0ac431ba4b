/*
 * Runs a group chat in which a robot answers first and a human agent can be assigned, on top of
 * the base GroupChatFragment. onCreate parses the argument bundle and the uriStr JSON. onResume
 * either asks the server to assign a group member or loads the group's basic info. Typed text and
 * EventBus menu clicks either go to robot-answer requests, delayed 1 s on a single-thread
 * executor, or start a manual-assignment request. handleGroupInfo handles assignment replies,
 * polling every 2 s while the user is queued and active is true. Once the mode (feature) is
 * "NONE", an order card is sent and messages are pulled. feature, artificialPending, active,
 * queueTips and loadingDialog are shared across these paths.
 */
package ctrip.android.tour.im.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.fragment.GroupChatFragment;
import ctrip.android.imkit.manager.ChatGroupManager;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.LoadGroupInfoEvent;
import ctrip.android.imkit.widget.chat.ChatMessageHolderFactory;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.tour.R;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.im.activity.CTRobotGroupActivity;
import ctrip.android.tour.im.helper.ToolViewHelper;
import ctrip.android.tour.im.sender.BasicGroupInfoSend;
import ctrip.android.tour.im.sender.EventOperateSend;
import ctrip.android.tour.im.sender.GroupAssignSend;
import ctrip.android.tour.im.sender.RobotAnswerSend;
import ctrip.android.tour.im.sender.SelfMenuAnswerSender;
import ctrip.android.tour.im.sender.SendCardSender;
import ctrip.android.tour.im.model.ChatLink;
import ctrip.android.tour.im.model.MenuInfoDTO;
import ctrip.android.tour.im.model.ProductInfo;
import ctrip.android.tour.im.model.SummaryInfo;
import ctrip.android.tour.im.utils.CommonUtils;
import ctrip.android.tour.im.utils.ChatUtils;
import ctrip.android.tour.im.utils.LoginHelper;
import ctrip.android.tour.im.viewmodel.ExtendHolderFactory;
import ctrip.android.tour.im.viewmodel.DefaultHolderFactory;
import ctrip.android.tour.util.CommonUtil;
import ctrip.android.tour.util.TourTrackUtil;
import ctrip.android.tour.util.cache.TourSharedPreferencesUtil;
import ctrip.android.tour.util.log.CTTourLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 客人-机器人-客服
 * 群聊包括机器人/客服
 */
public class CTGroupRobotChatFragment extends GroupChatFragment {
    private String imGroupId = "";//群id
    private String groupOwnerUid = "";//群主id
    /**
     * Also parsed as JSON in readArguments for productId, orderId and IMCode, and passed unchanged
     * as the order JSON of assignment, robot-answer and card requests.
     */
    private String uriStr = "";//外部链接参数
    private String avatar = "";//头像
    private CTRobotGroupActivity.UnreadRefreshListener refreshListener;//未读检测
    private String orderIdText = "";//订单id
    /**
     * Numeric form of orderIdText, 0 when it is missing or not a number. checkFirstMessages
     * compares it with the orderId of an earlier card.
     */
    private long orderId;
    private long productId;//产品id
    private String imCode = "";//imcode
    private int productLine;//产品线
    private int state;
    /**
     * Makes the list-entry "getGroup" assignment in onResume happen only on the first resume;
     * every later resume calls loadGroupInfo.
     */
    private boolean firstLoad = true;
    private String comeFrom;
    private String chatFrom;
    private String dialogId;
    private long eventId;
    private String remark;
    /**
     * Set true whenever an assignment starts. Set false when the queue dialog is closed or
     * cancelled and in onDestroy. The 2-second queue poll in handleGroupInfo re-sends only while
     * it is still true.
     */
    private boolean active = true;
    /**
     * Result of checkFirstMessages: true means no recent matching card was found, so
     * sendCardAndPull may send one.
     */
    private boolean firstMessagesOk = true;

    private TextView assignButton;//换客服
    private TextView noticeTitleView;
    private Dialog loadingDialog;
    private LayoutInflater layoutInflater;
    private ViewGroup parentView;
    private View noticeView;
    /**
     * Single-thread executor, so delayed robot requests, queue polls and post-card pulls run one
     * at a time in submission order. Created in readArguments; shut down and nulled in onDestroy.
     */
    private ExecutorService executor;
    private TextView queueTipsView;
    /**
     * A non-empty value marks the user as waiting in the agent queue. cancelQueue sends a cancel
     * with queueEventId only in that state.
     */
    private String queueTips;
    private long queueEventId;
    /**
     * Makes the entry trace in onResume fire once per fragment instance.
     */
    private boolean trackEntryPending = true;
    /**
     * True while a manual-assignment request is outstanding. sendTextMessage, menu clicks,
     * handleAnswerResult and ChatLink events return early or skip while it is set. The
     * sendAssignRequest callback clears it when the activity is still attached.
     */
    private boolean artificialPending = false;
    /**
     * Lets loadGroupInfo call sendCardAndPull at most once when it first sees feature "NONE". It
     * is also cleared after a successful assignment, because handleGroupInfo then sends the card
     * itself.
     */
    private boolean serviceCheckPending = true;
    /**
     * Turn counter sent with each typed question to the robot. It is incremented per robot-bound
     * message and overwritten from the response's ConsultTime.
     */
    private int consultTime = 0;
    /**
     * Chat mode from the server. "ROBOT" routes input to robot answers and order popups; "NONE"
     * means a human member serves the group.
     */
    private String feature;
    private String userOrderInfoList;
    /**
     * Messages from the first load, kept so sendCardAndPull can re-run checkFirstMessages later on
     * its own thread.
     */
    private List<IMMessage> messages;


    /**
     * Filled from ProductInfo in an assignment reply. Its retail phone picks the exit dialog when
     * the user is out of service.
     */
    private ProductInfo productInfo = null;
    /**
     * sceneId, sbuType and productLine are overwritten by applySummaryInfo whenever an assignment
     * reply carries SummaryInfo; they are then used in traces and robot requests.
     */
    private int sceneId = 0;
    private String sbuType;
    private String bizType;

    public CTGroupRobotChatFragment() {
    }

    /**
     * The bundle is read later in onCreate via readArguments. The chat options are stored directly
     * on the new instance.
     */
    public static CTGroupRobotChatFragment newInstance(Bundle extras, ChatActivity.Options options) {
        CTGroupRobotChatFragment fragment = new CTGroupRobotChatFragment();
        fragment.setArguments(extras);
        fragment.chatOptions = options;
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }

    public String generateChatId() {
        return chatId;
    }

    protected String generatePageCode() {
        return "";
    }

    public ConversationType generateConversationType() {
        return ConversationType.GROUP_CHAT;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before super.onCreate, so the fields and the executor are already set when the base
        // creation logic runs.
        readArguments();
        super.onCreate(savedInstanceState);
        // Registers the tour holder factories with the shared ChatMessageHolderFactory for
        // IMCustomMessage content, so custom messages in this chat render through them.
        ExtendHolderFactory extendHolderFactory = new ExtendHolderFactory(getActivity(),null);
        ChatMessageHolderFactory.registerCustomMessage("", IMCustomMessage.class,extendHolderFactory);
        ChatMessageHolderFactory.registerCustomMessage("", IMCustomMessage.class,extendHolderFactory);
        DefaultHolderFactory defaultHolderFactory = new DefaultHolderFactory(getActivity());
        ChatMessageHolderFactory.registerCustomMessage("", IMCustomMessage.class, defaultHolderFactory);
        ChatMessageHolderFactory.registerCustomMessage("", IMCustomMessage.class, defaultHolderFactory);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept for addNoticeView, which inflates the notice bar later from onActivityCreated.
        this.layoutInflater = inflater;
        this.parentView = container;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupViews needs views the base class created (chat_input, llExtendNotice,
        // vsChatNotice), so it must run after super.onActivityCreated.
        setupViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A first resume coming from the list with chat-from "1" issues a silent, non-manual
        // "getGroup" assignment. Its successful reply calls loadGroupInfo itself, so loading is
        // not repeated here.
        if ("list".equals(comeFrom) && "1".equals(chatFrom)&&firstLoad){
            firstLoad = false;
            requestAssign(false,"getGroup","",0,"");
        }else{
            loadGroupInfo();
        }
        // remark is cleared after the "direct" trace so later resumes do not log the manual-turn
        // trace again.
        if("direct".equals(remark)){
            remark = "";
            Map<String,Object> tags = new HashMap<>();
            Map<String,Object> data = new HashMap<>();
            tags.put("remark","direct");
            tags.put("pagetype",imCode);
            data.put("data",tags);
            TourTrackUtil.logTrace("pkg_im_turn_manual",data);
        }
        if(trackEntryPending){
            trackEntryPending = false;
            Map<String,Object> tags = new HashMap<>();
            Map<String,Object> data = new HashMap<>();
            tags.put("orderid",orderIdText);
            tags.put("pkgid",productId);
            tags.put("pagetype",imCode);
            data.put("data",tags);
            TourTrackUtil.logTrace("pkg_im_entry_loading",data);
        }
    }

    /**
     * 注册视图
     */
    private void setupViews() {
        // Replaces the base header and notice areas with this chat's own notice bar, then builds
        // the queue dialog used by every assignment path.
        chat_input.setHint("");
        chat_titles_layout.setVisibility(View.GONE);
        vsChatNotice.setVisibility(View.GONE);
        addNoticeView();
        createLoadingDialog();
    }

    /**
     * 获取外部传参
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        imGroupId = arguments.getString("");
        bizType =  arguments.getString("");
        groupOwnerUid = arguments.getString("GroupOwnerUid");
        state = arguments.getInt("state", 0);
        uriStr = arguments.getString("uriStr", "");
        productLine = arguments.getInt("ProductLine", 0);
        avatar = arguments.getString("avatar", "");
        // productId, orderIdText and imCode all come from the uriStr JSON rather than from
        // separate bundle entries.
        productId = CommonUtils.getJsonLong(uriStr, "productId");
        // Created here, before any request can use it; onDestroy shuts it down.
        executor = Executors.newSingleThreadExecutor();
        orderIdText = CommonUtils.getJsonString(uriStr, "orderId");
        // A missing or non-numeric order id such as "A12" makes Long.valueOf throw, and the catch
        // falls back to 0.
        try {
            orderId = Long.valueOf(orderIdText).longValue();
        } catch (Exception e) {
            e.printStackTrace();
            orderId = 0L;
        }
        imCode = CommonUtils.getJsonString(uriStr, "IMCode");
        // Keeps imCode non-null for the later equals checks and trace values.
        if (TextUtils.isEmpty(imCode)) {
            imCode = "";
        }
        dialogId = arguments.getString("dialogid", "");
        comeFrom = arguments.getString("comefrom", "");
        chatFrom = arguments.getString("IMSdk_ChatFrom", "");
        eventId = arguments.getLong("EventID",0);
        userOrderInfoList = arguments.getString("UserOrderInfoList","");
        remark = arguments.getString("remark","");
    }

    /**
     * 新增悬浮气泡
     */
    private void addNoticeView() {
        // The notice bar goes into the base llExtendNotice container at 50 dp converted to pixels;
        // updateNoticeView decides whether it is shown.
        noticeView = layoutInflater.inflate(R.layout.cttour_im_detail_group_notice_layout, parentView, false);
        llExtendNotice.addView(noticeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtil.dp2px(getActivity(), 50.0F)));
        noticeTitleView = (TextView) noticeView.findViewById(R.id.chat_notice_title);
        assignButton = (TextView) noticeView.findViewById(R.id.assign_button);
        // The change-agent button asks for another group member via "assignOtherGroupMember".
        // Unlike the other assignment entry points, it does not check or set artificialPending.
        assignButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
                active = true;
                requestAssign(true, "assignOtherGroupMember", "", 0, "");
            }
        });
    }

    /**
     * 更新群信息
     */
    private void updateNoticeView(int status, String groupOwnerUid, String portrait, int serviceStatus,String feature) {
        // The bar shows only with a non-empty owner uid, feature "NONE" and status 1. The change
        // button also needs serviceStatus 1. Without a portrait in the response, the owner's
        // cached user info supplies one. The listener gets the status and portrait even when the
        // bar is hidden.
        if (!TextUtils.isEmpty(groupOwnerUid)) {
            IMUserInfo userInfo = CommonUtils.getUserInfo(groupOwnerUid);
            //非机器人状态&&已转人工
            if("NONE".equals(feature) && status == 1){
                llExtendNotice.setVisibility(View.VISIBLE);
                if (serviceStatus == 1) {
                    assignButton.setVisibility(View.VISIBLE);
                } else {
                    assignButton.setVisibility(View.GONE);
                }
            }else{
                llExtendNotice.setVisibility(View.GONE);
            }
            //处理头像信息
            if (TextUtils.isEmpty(portrait) && userInfo != null) {
                portrait = userInfo.getPortraitUrl();
            }
        } else {
            llExtendNotice.setVisibility(View.GONE);
        }
        if (refreshListener != null) {
            refreshListener.loadAvatar(status, portrait);
        }
    }

    /**
     * 点击文本消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendRobotTextMessage(MenuInfoDTO menuInfoDTO) {
        // Menu click event delivered by EventBus on the main thread. A non-zero menuId marks a
        // self-menu item; otherwise the robot answer id (aid) is recorded.
        Map<String,Object> tags = new HashMap<>();
        Map<String,Object> data = new HashMap<>();
        long menuId = menuInfoDTO.getMenuID();
        if(menuId != 0){
            tags.put("","0");
            data.put("button",menuId);
        }else{
            tags.put("","1");
            data.put("button",menuInfoDTO.getAid());
        }
        String question = menuInfoDTO.getQuestion();
        // In robot mode, an item flagged for the order layer with a real order list (not "[]")
        // only opens the order popup. No message is sent and no trace is logged in that case.
        if(menuInfoDTO.getShowOrderFloatingLayerFlag() == 1 && "ROBOT".equals(feature)
                && !TextUtils.isEmpty(userOrderInfoList) && !userOrderInfoList.equals("[]")){
            ToolViewHelper.showPopup(getActivity(),chat_extend_toolview, userOrderInfoList,generatePageCode(),imCode);
        }else{
            // A transfer item starts an aggregate assignment tagged "self_menu" only in robot mode
            // and only when none is pending. With a human already serving, it just shows a toast.
            if(menuInfoDTO.getArtificialFlag() == 1){
                if ("ROBOT".equals(feature)) {
                    if(artificialPending){
                        return;
                    }
                    artificialPending = true;
                    if (loadingDialog != null) {
                        loadingDialog.show();
                    }
                    active = true;
                    requestAssign(true,"aggregateAssignGroupMember",menuInfoDTO.getIMCode(),menuId,"self_menu");
                }else{
                    CommonUtils.showCenterToast(getActivity(), "已经为您转接人工服务");
                }
                tags.put("","1");
            }else{
                // The question is posted as a group action message. The answer request then runs
                // on the single-thread executor after a 1 s sleep, so rapid clicks are answered in
                // order, each after its own pause.
                if(isTextInvalid(menuInfoDTO.getQuestion())){
                    return;
                }
                IMMessage imMessage = ChatUtils.buildGroupActionMessage(question,imGroupId);
                if (imMessage != null) {
                    imMessage.setBizType(bizType);
                    ((ChatDetailContact.IPresenter) mPresenter).sendMessage(imMessage);
                    scrollToBottom();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                sendMenuAnswer(menuInfoDTO);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    tags.put("","0");
                }
            }
            // Reached for both transfer and question items unless the question was rejected above.
            // Both traces are logged, with the menu, product, order and scene context.
            tags.put("question", menuInfoDTO.getQuestion());
            tags.put("menuid", menuId);
            tags.put("productid", productId);
            tags.put("time", System.currentTimeMillis() / 1000);
            tags.put("dialogid", dialogId);
            tags.put("imcode", menuInfoDTO.getIMCode());
            tags.put("", sbuType);
            tags.put("sceneid", sceneId);
            tags.put("orderid", orderIdText);
            tags.put("type", "");
            TourTrackUtil.logTrace("c_pkg_taim_menupage_app", tags);
            data.put("pagetype",imCode);
            Map<String,Object> params = new HashMap<>();
            params.put("data",data);
            TourTrackUtil.logTrace("pkg_im_question_click", params);
        }

    }

    /**
     * Runs on the executor thread. Self-menu items (menuId ≠ 0) get their answer from
     * SelfMenuAnswerSender, and the callback ignores the result. Robot items go through
     * RobotAnswerSend with consultTime 0; the reply reaches handleAnswerResult with the aid as
     * menuId and source "robot_menu".
     */
    private void sendMenuAnswer(MenuInfoDTO menuInfoDTO){
        if (menuInfoDTO.getMenuID() != 0) {
            SelfMenuAnswerSender.createWithParams(imGroupId, menuInfoDTO, dialogId,productId).requestSelfMenuAnswer(new BaseSend.CallBackObject() {
                @Override
                public void CallbackFunction(boolean succeeded, Object response) {}
            });
        } else {
            RobotAnswerSend.obtain(menuInfoDTO.getQuestion(), imGroupId, productLine, 0, uriStr, dialogId).sendRequest(new BaseSend.CallBackObject() {
                @Override
                public void CallbackFunction(boolean succeeded, Object response) {
                    String aid = menuInfoDTO.getAid();
                    long aidL = 0;
                    try {
                        // A non-numeric aid leaves aidL at 0, which is then passed as the menu id
                        // of any follow-up assignment.
                        aidL = Long.valueOf(aid);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    handleAnswerResult(succeeded, response,false,"",aidL,"robot_menu");
                }
            });
        }

    }

    /**
     * Robot replies arrive off the UI thread, so all handling is posted to the activity's UI
     * thread and dropped once the fragment is detached. A reply with Manual true makes the client
     * start an aggregate assignment. Typed questions, which carry non-empty question text, also
     * log a menupage trace with menuid -1.
     */
    private void handleAnswerResult(boolean succeeded, Object response,boolean updateConsultTime,String question,long menuId, String source){
        try {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (succeeded) {
                            if(updateConsultTime){
                                // Only typed questions pass updateConsultTime=true, so the
                                // server's ConsultTime replaces the local counter for the next
                                // question.
                                consultTime = CommonUtils.getJsonInt(response.toString(),"ConsultTime");
                            }
                            if(CommonUtils.getJsonBoolean(response.toString(),"Manual")){
                                if(!TextUtils.isEmpty(question)){
                                    Map<String, Object> traceMap = new HashMap();
                                    traceMap.put("", "1");
                                    traceMap.put("question", question);
                                    traceMap.put("menuid", "-1");
                                    traceMap.put("", "1");
                                    traceMap.put("productid", productId);
                                    traceMap.put("time", System.currentTimeMillis() / 1000L);
                                    traceMap.put("dialogid", dialogId);
                                    traceMap.put("imcode", imCode);
                                    traceMap.put("", sbuType);
                                    traceMap.put("sceneid", sceneId);
                                    traceMap.put("orderid", orderIdText);
                                    traceMap.put("type", "");
                                    TourTrackUtil.logTrace("c_pkg_taim_menupage_app", traceMap);
                                }
                                // Skipped when another assignment is already in flight, so a
                                // second Manual reply cannot queue a duplicate request.
                                if(!artificialPending){
                                    artificialPending = true;
                                    if (loadingDialog != null) {
                                        loadingDialog.show();
                                    }
                                    active = true;
                                    requestAssign(true,"aggregateAssignGroupMember","",menuId,source);
                                }

                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unread counts are suppressed when the chat was opened from "detail".
     */
    protected boolean showUnreadMsgCount() {
        return !"detail".equals(comeFrom);
    }

    /**
     * 设置未读数提示
     */
    public void refreshUnreadCount(boolean fromTCP, int count) {
        if(showUnreadMsgCount()){
            CTTourLogUtil.d("DetailUnread",
                    "refreshUnreadCount & fromTCP = " + fromTCP + " & count = " + count +" & currentCount = "+unReadMessageCount);
            if(fromTCP){
                unReadMessageCount += count;
            }else{
                unReadMessageCount = count;
            }
            if (unReadMessageCount > 0) {
                String unreadString = "";
                if (unReadMessageCount >= 100) {
                    unreadString = String.format(Locale.getDefault(), "", 99);
                } else if (unReadMessageCount > 0) {
                    unreadString = String.format(Locale.getDefault(), "", unReadMessageCount);
                }
                if(TextUtils.isEmpty(unreadString)){
                    unreadString = "";
                }
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    if(refreshListener != null){
                        refreshListener.showTips(unreadString);
                    }
                } else {
                    final String finalString = unreadString;
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(refreshListener != null){
                                refreshListener.showTips(finalString);
                            }
                        }
                    });
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoadGroupInfoEvent dto) {

    }

    /**
     * 设置未读刷新监听器
     */
    public void setRefreshUnread(CTRobotGroupActivity.UnreadRefreshListener listener) {
        // Stored listener for unread tips, avatar, and panel visibility while sharing; each use
        // checks it for null.
        this.refreshListener = listener;
    }

    /**
     * 获取群基本信息
     */
    private synchronized void loadGroupInfo() {
        BasicGroupInfoSend.obtain(imGroupId, imCode, dialogId).sendRequest(new BaseSend.CallBackObject() {
            public void CallbackFunction(boolean succeeded, Object response) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (succeeded && response != null) {
                                    String basicInfo = CommonUtils.getJsonString(response.toString(), "BasicGroupInfo");
                                    if (!TextUtils.isEmpty(basicInfo)) {
                                        int status = CommonUtils.getJsonInt(basicInfo, "Status");
                                        groupOwnerUid = CommonUtils.getJsonString(basicInfo, "GroupOwnerUid");
                                        String portrait = CommonUtils.getJsonString(basicInfo, "Avatar");
                                        int serviceStatus = CommonUtils.getJsonInt(basicInfo, "ServiceStatus");
                                        feature = CommonUtils.getJsonString(basicInfo, "Feature");
                                        updateNoticeView(status, groupOwnerUid, portrait, serviceStatus,feature);
                                        if("NONE".equals(feature) && serviceCheckPending){ //已转接人工
                                            serviceCheckPending = false;
                                            sendCardAndPull();
                                        }
                                        //订单信息
                                        if (!TextUtils.isEmpty(userOrderInfoList) && !userOrderInfoList.equals("[]")) {

                                            if ("ROBOT".equals(feature)) // 只有机器人状态才显示订单信息
                                                ToolViewHelper.showPopup(getActivity(),chat_extend_toolview, userOrderInfoList, generatePageCode(), imCode);
                                            else
                                                ToolViewHelper.hideToolView(chat_extend_toolview);
                                        } else {
                                            ToolViewHelper.hideToolView(chat_extend_toolview);
                                        }
                                    } else {
                                        ChatUtils.showCenteredToast(getActivity(), "");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 发送文本信息
     */
    protected void sendTextMessage(String text) {
        // Rejected text stops here before anything is sent. Accepted text is sent and scrolled
        // into view first. It then either starts an "input_box" assignment, if none is pending, or
        // in robot mode asks the robot after 1 s.
        if(isTextInvalid(text)){
            return;
        }
        ((ChatDetailContact.IPresenter) mPresenter).sendTextMessage(text);
        scrollToBottom();
        if (!TextUtils.isEmpty(text) && text.contains("")) {
            if (artificialPending)
                return;
            artificialPending = true;
            if (loadingDialog != null) {
                loadingDialog.show();
            }
            active = true;
            requestAssign(true, "aggregateAssignGroupMember", "", 0, "input_box");
        } else {
            if ("ROBOT".equals(feature)) {
                // Counted before the request is queued. The runnable reads the field when it runs,
                // and the reply then overwrites it via updateConsultTime=true.
                consultTime++;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            RobotAnswerSend.obtain(text, imGroupId, productLine, consultTime, uriStr, dialogId).sendRequest(new BaseSend.CallBackObject() {
                                @Override
                                public void CallbackFunction(boolean succeeded, Object response) {
                                    handleAnswerResult(succeeded,response,true,text,0,"robot_judge");
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }
    }

    @Override
    public void reSendChatMessage(IMMessage msg, boolean fromTCP) {
        super.reSendChatMessage(msg, fromTCP);
        IMMessageContent msgContent = msg.getContent();
        if (msgContent != null && msgContent instanceof IMTextMessage) {
            final String text = ((IMTextMessage) msgContent).getText();
            if ("ROBOT".equals(feature)) {
                RobotAnswerSend.obtain(text, imGroupId, productLine, 0, uriStr, dialogId).sendRequest(new BaseSend.CallBackObject() {
                    @Override
                    public void CallbackFunction(boolean succeeded, Object response) {
                        handleAnswerResult(succeeded,response,false,text,0,"robot_judge");
                    }
                });
            }
        }
    }

    protected boolean needFileSendEntrance() { return true; }

    /**
     * 等待状态
     */
    private void createLoadingDialog() {
        try {
            LayoutInflater inflater = (LayoutInflater) getActivity().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.cttour_im_activity_detail_queue_dialog, null);
            this.loadingDialog = new Dialog(this.getActivity(), R.style.queue_Loading_Dialog);
            loadingDialog.addContentView(v, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            queueTipsView = (TextView) v.findViewById(R.id.loading_dialog_tips);
            ImageView ibtnClose = (ImageView) v.findViewById(R.id.ibtn_close);
            ibtnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadingDialog.dismiss();
                    active = false;
                    cancelQueue();
                }
            });
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    active = false;
                    cancelQueue();
                }
            });
            this.loadingDialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 请求
     */
    private void requestAssign(boolean isTransferManual, String action, String imCode, long menuId,String from) {
        sendAssignRequest(uriStr, isTransferManual, action, imCode, 0, menuId,from);
    }

    /**
     * 指派客服人员
     */
    private void sendAssignRequest(final String orderJson, final boolean isTransferManual, final String action, final String imCode, long eventId, final long menuId,String from) {
        GroupAssignSend assignSend = GroupAssignSend.obtain(orderJson, imGroupId, isTransferManual, action, imCode, eventId, dialogId, menuId,from,bizType);
        assignSend.setRobotEventId(this.eventId);
        assignSend.sendRequest(new BaseSend.CallBackObject() {
            public void CallbackFunction(boolean succeeded, Object response) {
                if (getActivity() != null) {
                    artificialPending = false;
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (succeeded) {
                                handleGroupInfo(response.toString(), orderJson, action, isTransferManual, imCode, menuId,from);
                            } else {
                                handleFailure(action);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 分配场景处理
     */
    private void handleGroupInfo(String response, final String orderJson, final String action, final boolean isTransferManual, final String imCode, final long menuId,String from) {
        try {
            if (!TextUtils.isEmpty(response)) {
                String summaryStr = CommonUtils.getJsonString(response, "SummaryInfo");//摘要信息
                SummaryInfo summaryInfo = TextUtils.isEmpty(summaryStr) ? null : JSON.parseObject(summaryStr, SummaryInfo.class);
                String productStr = CommonUtils.getJsonString(response, "ProductInfo");
                if (!TextUtils.isEmpty(productStr)) {
                    productInfo = JSON.parseObject(productStr, ProductInfo.class);
                }
                applySummaryInfo(summaryInfo);
                String groupInfo = CommonUtils.getJsonString(response, "GroupInfo"); //获得groupInfo 信息
                String memberInfo = CommonUtils.getJsonString(groupInfo, "GroupMemberInfo"); //获取成员资格
                String outServiceInfo = CommonUtils.getJsonString(response, "OutServiceInfo"); //未服务/未接通相关信息
                if(!TextUtils.isEmpty(outServiceInfo) && !outServiceInfo.equals("null")){
                    // The silent "getGroup" lookup shows nothing for an out-of-service reply; it
                    // only closes the dialog.
                    if ("getGroup".equals(action)) {
                        loadingDialog.dismiss();
                        return;
                    } else {
                        queueTips = CommonUtils.getJsonString(outServiceInfo, "QueueTips");
                        // Queued: the tip is shown and EventId is kept. After 2 s the same request
                        // is re-sent with that id, as long as active is still true. This repeats
                        // each time a reply carries QueueTips, until a reply without them arrives
                        // or the user cancels.
                        if(!TextUtils.isEmpty(queueTips) && !queueTips.equals("null")){
                            queueEventId = CommonUtils.getJsonLong(response, "EventId");
                            queueTipsView.setText(queueTips);
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(2000L);
                                        if(active){
                                            sendAssignRequest(orderJson, isTransferManual,action, imCode, queueEventId, menuId, from);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }else{
                            // Not queued but not served. The queue state is cleared and the
                            // server's Tips text is shown. In service hours (IsInService) a retail
                            // phone, when present, selects the exit dialog; otherwise a confirm
                            // dialog is shown. The unsubscribe log records 1 or 0 for the
                            // in-service flag.
                            queueTips = "";
                            loadingDialog.dismiss();
                            String tipsStr = CommonUtils.getJsonString(outServiceInfo, "Tips");
                            if (TextUtils.isEmpty(tipsStr) || "null".equals(tipsStr)) {
                                tipsStr = "";
                            }
                            if (CommonUtils.getJsonBoolean(outServiceInfo, "IsInService")) {
                                if (productInfo != null) {
                                    String retailPhone = productInfo.getRetailPhone();
                                    if (!TextUtils.isEmpty(retailPhone)) {
                                    CommonUtils.showExitDialog(getActivity(), tipsStr,retailPhone,0,0,productId);
                                    } else {
                                        CommonUtils.showConfirmDialog(getActivity(), tipsStr, 2,0,productId);
                                    }
                                } else {
                                    CommonUtils.showConfirmDialog(getActivity(), tipsStr, 2,0,productId);
                                }
                                CommonUtils.logUnsubscribe(uriStr, 1, "");
                            } else {
                                CommonUtils.logUnsubscribe(uriStr, 0, "");
                                CommonUtils.showConfirmDialog(getActivity(), tipsStr, 2,0,productId);
                            }
                        }
                    }
                }else if(!TextUtils.isEmpty(groupInfo) && !TextUtils.isEmpty(memberInfo)){
                    JSONArray memberArray = new JSONArray(memberInfo);
                    String firstMember = "";
                    if (memberArray != null && memberArray.length() > 0) {
                        firstMember = memberArray.getJSONObject(0).toString();
                    }
                    // The first group member's UID and Feature are taken as the owner and the chat
                    // mode. A reply with no usable UID is treated as a failure.
                    groupOwnerUid = CommonUtils.getJsonString(firstMember, "UID");
                    feature = CommonUtils.getJsonString(firstMember, "Feature");
                    userOrderInfoList = CommonUtils.getJsonString(response,"UserOrderInfoList");
                    if (TextUtils.isEmpty(groupOwnerUid) || groupOwnerUid.equals("null")) {
                        handleFailure(action);
                    } else {
                        // Assigned: the queue state is cleared so cancelQueue has nothing to
                        // cancel. serviceCheckPending is cleared so the loadGroupInfo below will
                        // not send the card a second time.
                        loadingDialog.dismiss();
                        queueTips = "";
                        serviceCheckPending = false;
                        loadGroupInfo();
                        // Human mode: members are reloaded and the manual-turn trace is logged.
                        // Then the card is sent. A "getGroup" lookup that finds a human also comes
                        // through here.
                        if("NONE".equals(feature)){ //非机器人状态：已转人工
                            //更新群成员资格
                            ChatGroupManager.instance().loadGroupMembers(imGroupId);
                            if("aggregateAssignGroupMember".equals(action)){ //转接人工
                                Map<String, Object> traceMap = new HashMap();
                                // The imCode parameter shadows the field. A non-empty menu or link
                                // code wins; otherwise the chat's own code (this.imCode) is used.
                                if(!TextUtils.isEmpty(imCode)){
                                    traceMap.put("imcode", imCode);
                                }else{
                                    traceMap.put("imcode", this.imCode);
                                }
                                traceMap.put("", sbuType);
                                traceMap.put("sceneid", sceneId);
                                traceMap.put("roomid", "");
                                traceMap.put("productid", productId);
                                traceMap.put("time", System.currentTimeMillis() / 1000L);
                                traceMap.put("dialogid", dialogId);
                                traceMap.put("orderid", orderIdText);
                                traceMap.put("advisoruid", groupOwnerUid);
                                traceMap.put("type", "");
                                TourTrackUtil.logTrace("c_pkg_taim_rep_app", traceMap);
                                // Stores the transfer time in milliseconds under a key built from
                                // the user id.
                                TourSharedPreferencesUtil.put(getActivity(),
                                        LoginHelper.getUserId() + "_cttour_groupchat_peopletime", System.currentTimeMillis());
                            }
                            Map<String, Object> tags = new HashMap<>();
                            // Maps the assignment source to the trace remark. A source not listed
                            // here, e.g. "robot_menu" or an empty one, gets no remark.
                            if ("input_box".equals(from)) {
                                tags.put("remark", "inputbox");
                            } else if ("self_menu".equals(from)) {
                                tags.put("remark", "selfmenu");
                            } else if ("robot_judge".equals(from)) {
                                tags.put("remark", "airobot");
                            } else if ("order_layer".equals(from)) {
                                tags.put("remark", "floatmenu");
                            }
                            tags.put("pagetype", this.imCode);
                            Map<String, Object> data = new HashMap<>();
                            data.put("data", tags);
                            TourTrackUtil.logTrace("pkg_im_turn_manual", data);
                            sendCardAndPull();
                        }
                    }
                } else {
                    handleFailure(action);
                }
            } else {
                handleFailure(action);
            }
        } catch (Exception e) {
            e.printStackTrace();
            handleFailure(action);
        }
    }

    /**
     * 提示分配/接通失败
     */
    private void handleFailure(String action) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (!"getGroup".equals(action)) {
            CommonUtils.showConfirmDialog(getActivity(), "", 2,0,productId);
        }
    }

    /**
     * Clearing active stops any pending queue poll from re-sending. Shutdown lets already queued
     * tasks finish. cancelQueue then withdraws the user if still queued.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        active = false;
        if(executor != null){
            executor.shutdown();
            executor = null;
        }
        cancelQueue();
    }

    public void onAvatarClick(ImkitChatMessage message, boolean isLongClick, ImageView avatarView) {
    }

    @Override
    public void setMessageParams(IMMessage message) {
        super.setMessageParams(message);
        // Runs after the base setup, so every message from this chat carries this biz type.
        message.setBizType("1105");
    }

    @Override
    public void onMessageFirstLoad(List<IMMessage> messages) {
        super.onMessageFirstLoad(messages);
        this.messages = messages;
        firstMessagesOk = checkFirstMessages(messages);
    }

    /**
     * Returns true, meaning a card should be sent, for a null or empty list. Otherwise it walks
     * the messages and checks only the current user's own custom messages whose action passes the
     * check. The first such message decides the result: false if its orderId, productId and imcode
     * match this chat's and it was sent under 30 minutes (1800000 ms) ago, true otherwise.
     * Example: a matching card sent 10 minutes ago returns false; one sent 40 minutes ago returns
     * true.
     */
    private boolean checkFirstMessages(List<IMMessage> messages) {
        boolean startPull = true;
        if(messages != null && messages.size()>0){
            long currentTime = System.currentTimeMillis();
            for(int i=0;i<=messages.size()-1;i++) {
                IMMessage receivedMessage = messages.get(i);
                String senderId = receivedMessage.getSenderJId();
                if (!TextUtils.isEmpty(senderId)) {
                    senderId = senderId.toLowerCase();
                    // The sender id and the login user id are both lowercased, so the match
                    // ignores case.
                    if (senderId.equals(LoginHelper.getUserId().toLowerCase())) {
                        IMMessageContent content = receivedMessage.getContent();
                        if (content == null || !(content instanceof IMCustomMessage)) {
                            continue;
                        }
                        try {
                            String json = ((IMCustomMessage) content).getContent();
                            JSONObject jsonObject = new JSONObject(json);
                            String cmdStr = jsonObject.optString("action", "");
                            if("".equals(cmdStr) || "".equals(cmdStr)){
                                String extendInfoStr = jsonObject.optString("", "");
                                if (!TextUtils.isEmpty(extendInfoStr)) {
                                    String extendInfo = CommonUtils.getJsonString(extendInfoStr, "extendInfo");
                                    if(!TextUtils.isEmpty(extendInfo)){
                                        long orderIdThis = CommonUtils.getJsonLong(extendInfo,"orderId");
                                        long productIdThis = CommonUtils.getJsonLong(extendInfo,"productId");
                                        String imCodeThis = CommonUtils.getJsonString(extendInfo,"imcode");
                                        if(orderIdThis == orderId && productIdThis == productId && imCodeThis.equals(imCode) && (currentTime - receivedMessage.getSentTime() < 1800000L)){
                                            startPull = false;
                                            break;
                                        }
                                    }
                                }
                                //未找到输入框订单信息卡片
                                startPull = true;
                                break;
                            }
                        } catch (Exception e) {
                            // Content that is not valid JSON is skipped, and the scan moves on.
                            e.printStackTrace();
                        }
                    }
                }
            }//for结束
        }
        return startPull;
    }


    /**
     * Runs on a new thread. After a 1 s wait it re-checks the loaded messages, so a recent
     * matching card suppresses a duplicate. It also does nothing when order id, product id and
     * imCode are all absent. Otherwise it sends the card to the group, and on success pulls the
     * latest messages twice, 1 s apart.
     */
    private void sendCardAndPull() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //检测输入框订单卡片信息是否发送
                try {
                    Thread.sleep(1000);
                }catch (Exception e){
                    e.printStackTrace();
                }
                firstMessagesOk = checkFirstMessages(messages);
                if(!firstMessagesOk){
                    return;
                }
                if (TextUtils.isEmpty(orderIdText) && productId == 0 && TextUtils.isEmpty(imCode)) {
                    return;
                }
                SendCardSender.createWithParams(uriStr, orderIdText, imCode, productId, imGroupId, "GROUP",dialogId).sendCardMessage(new BaseSend.CallBackObject() {
                    @Override
                    public void CallbackFunction(boolean succeeded, Object response) {
                        // After onDestroy the fragment is detached: no pull, no new thread.
                        if (succeeded && getActivity() != null) {
                            // onDestroy nulls the executor; when it is null here, a fresh
                            // single-thread executor is created before the pulls are queued.
                            if(executor == null){
                                executor = Executors.newSingleThreadExecutor();
                            }
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        pullLatestMessages();
                                        Thread.sleep(1000);
                                        pullLatestMessages();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });
            }}
        ).start();

    }

    private void cancelQueue(){
        // Acts only while queueTips shows the user is queued. The tip is cleared before the
        // request, so a second call (close button, then onDestroy) sends nothing. The cancel
        // result is ignored.
        if(!TextUtils.isEmpty(queueTips)){
            queueTips = "";
            EventOperateSend.obtain(queueEventId,dialogId).sendRequest(new BaseSend.CallBackObject() {
                @Override
                public void CallbackFunction(boolean succeeded, Object response) {

                }
            });

        }
    }

    /**
     * A null summary leaves the scene, SBU type and product line unchanged.
     */
    private void applySummaryInfo(SummaryInfo summaryInfo) {
        if(summaryInfo != null){
            sceneId = summaryInfo.getScene();
            sbuType = summaryInfo.getSbuType();
            productLine = summaryInfo.getProductLine();
        }
    }

    /**
     * 通知 Activity 分享的开始
     */
    @Override
    public void shareStart() {
        // The listener hides the activity's panel while sharing; shareFinish and shareCancel show
        // it again.
        super.shareStart();
        if(refreshListener != null)
        refreshListener.setPanelVisible(false);

    }

    /**
     * 通知 Activity 分享的结束
     */
    @Override
    public void shareFinish(boolean success) {
        super.shareFinish(success);
        if(refreshListener != null)
        refreshListener.setPanelVisible(true);
    }

    /**
     * 通知 Activity 分享的取消
     */
    @Override
    public void shareCancel() {
        super.shareCancel();
        if(refreshListener != null)
        refreshListener.setPanelVisible(true);
    }

    /**
     * Order-layer link click, delivered on the posting thread (EventBus default). Unless an
     * assignment is pending, it logs a mask-service trace and closes the order popup. It then asks
     * for an aggregate assignment with the link's URI and imcode, source "order_layer". The
     * current queueEventId is passed instead of 0.
     */
    @Subscribe
    public void onEvent(final ChatLink chatLink) {
        if(artificialPending){
            return;
        }
        String pageCode = generatePageCode();
        TourTrackUtil.logTraceInfo(pageCode+"-mask-service-"+chatLink.getImCode(),pageCode,new ArrayList<>());
        artificialPending = true;
        ToolViewHelper.dismissPopup();
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        active = true;
        sendAssignRequest(chatLink.getUri(), true, "aggregateAssignGroupMember", chatLink.getImCode(), queueEventId, 0L, "order_layer");
    }
}
