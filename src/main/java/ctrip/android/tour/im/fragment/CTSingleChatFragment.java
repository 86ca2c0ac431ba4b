/*
 * Runs one single-chat screen on top of the IM kit's SingleChatFragment and adds tour-specific
 * behaviour around sending, tracking and advisor data. onActivityCreated first copies the launch
 * arguments into fields. It then starts an asynchronous thread creation whose callback fills
 * threadId, and every outgoing message is stamped with that thread and bizType. The comeFrom value
 * "1" selects the session-source and service-summary requests. Any other value selects
 * fetchSessionInfo, whose advisor data, session URLs and cached sensitive-word list are later read
 * by message tracking, avatar clicks and isTextInvalid. Order cards are requested after the first
 * message load unless a matching recent card is already in the history.
 */
package ctrip.android.tour.im.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;

import ctrip.android.bus.Bus;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.extend.ChatExtendViewListener;
import ctrip.android.imkit.fragment.SingleChatFragment;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.widget.chat.ChatMessageHolderFactory;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMLocationMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.model.IMThreadInfo;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.msg.IMChatService;
import ctrip.android.imlib.sdk.msg.MessageBuilder;
import ctrip.android.imlib.sdk.user.IMUserService;
import ctrip.android.imlib.sdk.utils.MessageUtil;
import ctrip.android.tour.R;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.im.activity.CTSingleChatActivity;
import ctrip.android.tour.im.callback.ChatMenuCallBack;
import ctrip.android.tour.im.sender.AdvisorEventSend;
import ctrip.android.tour.im.sender.ChatSummarySend;
import ctrip.android.tour.im.sender.GetIMChatSummarySend;
import ctrip.android.tour.im.sender.SessionUrlsSend;
import ctrip.android.tour.im.sender.SendCardSender;
import ctrip.android.tour.im.sender.ChatSessionSourceInfoSender;
import ctrip.android.tour.im.model.IMSessionUrlsDto;
import ctrip.android.tour.im.model.MenuInfoDTO;
import ctrip.android.tour.im.model.MessageSensitiveWords;
import ctrip.android.tour.im.model.VtmImChatSessionSourceGetInfo;
import ctrip.android.tour.im.utils.ChatEnvConfig;
import ctrip.android.tour.im.utils.CommonUtils;
import ctrip.android.tour.im.utils.H5Navigator;
import ctrip.android.tour.im.utils.LoginHelper;
import ctrip.android.tour.im.utils.ChatUtils;
import ctrip.android.tour.im.utils.StringMasker;
import ctrip.android.tour.im.viewmodel.CTSystemChatExtendMessage;
import ctrip.android.tour.im.viewmodel.ExtendHolderFactory;
import ctrip.android.tour.im.viewmodel.SystemHintHolderFactory;
import ctrip.android.tour.util.TourTrackUtil;
import ctrip.android.tour.util.cache.TourSharedPreferencesUtil;
import ctrip.android.tour.util.image.CTTourImageLoader;
import ctrip.android.tour.util.log.CTTourLogUtil;
import ctrip.android.tour.util.log.LocalLog;
import ctrip.android.view.h5.CtripH5Manager;
import ctrip.business.login.CtripLoginManager;
import ctrip.foundation.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CTSingleChatFragment extends SingleChatFragment implements ChatMenuCallBack
{
    /**
     * The value "1" switches page code, avatar navigation, setup requests, send tracking and the
     * first-load card check.
     */
    private String comeFrom = "";
    /**
     * When this equals "home", back() opens the home screen before the normal back handling.
     */
    private String backTarget = "";
    private String nickName = "";
    private String uid = "";
    /**
     * Taken from chatOptions in readArguments, or 0 when no options were passed; appended as a
     * string to every message this class stamps.
     */
    private int bizType;
    private String noticeTitle = "";
    private String noticeDesc = "";
    private String style = "";
    private String avatarUrl = "";
    private String jumpUrl = "";
    private String isCounselor = "";
    private String bannerUrl = "";
    /**
     * Server thread id; it stays empty until the createThread callback succeeds, and messages
     * stamped before then carry the empty value.
     */
    private String threadId = "";
    private String mateListUrl = "";
    private String gid = "";
    private String uri;
    private String robotId;
    private String eventId;
    /**
     * Parsed from the JSON in uri; it is compared with card messages in hasFreshCustomMessage and
     * gates pullOrderMessages when non-zero.
     */
    private long productId = 0L;
    private String imCode = "";
    private String orderId = "";
    /**
     * Numeric form of orderId, or 0 when orderId is missing or not a number.
     */
    private long orderIdValue = 0;
    /**
     * Ensures sendThreadReadyMessage runs once, after the first successful thread creation, even
     * if createMessageThread is called again.
     */
    private boolean threadPending = true;
    private boolean hasAdvisorTip = false;
    /**
     * Set after the first setMessageParams call so the profile hint is considered only once per
     * fragment.
     */
    private boolean tipSent = false;
    /**
     * When true, onResume clears it and pulls the latest messages.
     */
    private boolean needsRefresh = false;
    private String providerId = "";
    private String brandId = "";
    private String providerName = "";
    private View noticeView;
    private View sessionSourceView;
    /**
     * Saved in onCreateView so setupExtendNotice and showSessionSource can inflate their views
     * into the same parent later.
     */
    private LayoutInflater inflater;
    private ViewGroup container;
    /**
     * Parsed from AdvisorInfo; a value above 0 marks sent messages as advisor chats in tracking.
     */
    private int advisorId;
    /**
     * Filled by applySessionUrls; when non-empty, a tap on the user's own avatar opens this URL
     * instead of making a request.
     */
    private String myAvatarClickUrl;
    private String oppositeAvatarClickUrl;
    /**
     * Last outgoing message prepared by this class; messageSent reads the tracking fields from it,
     * not from its own argument.
     */
    private IMMessage currentMessage;
    private int customerAdvisorId;
    private IMMessage shareMessage;
    private String pendingText = "";
    private Dialog transferDialog;
    private TextView transferTextView;
    private String advisorIdText = "";
    /**
     * Role of the chat partner, taken from the first AdvisorRoleList entry; isTextInvalid compares
     * it with the cached filter role list.
     */
    private int advisorRoleId = 0;
    private int extraCount = 0;
    /**
     * Dialog id sent along with every server request built in this class.
     */
    private String dialogId;
    private View fragmentView;
    private boolean sendTipFlag = false;
    /**
     * True until onMessageFirstLoad has decided whether order cards still need to be requested.
     */
    private boolean firstLoad = true;
    /**
     * Latches to true once advisorRoleId matches a filtered role, after which isTextInvalid no
     * longer re-reads the role list.
     */
    private boolean sensitiveMatched = false;

    /**
     * Receives true or false from showUnreadMsgCount depending on whether a consult uri was given.
     */
    private CTSingleChatActivity.VisibilityListener refreshCallback;

    /**
     * chatOptions is set here, before the fragment is attached, because readArguments later reads
     * bizType from it.
     */
    public static CTSingleChatFragment newInstance(Bundle bundle, ChatActivity.Options chatOptions)
    {
        CTSingleChatFragment fragment = new CTSingleChatFragment();
        fragment.setArguments(bundle);
        fragment.chatOptions = chatOptions;
        return fragment;
    }

    public void setSingleRefreshUnread(CTSingleChatActivity.VisibilityListener refreshCallback)
    {
        this.refreshCallback = refreshCallback;
    }

    /**
     * Copies the argument Bundle into fields; getArguments must be non-null, so the fragment is
     * meant to be created through newInstance. orderId, productId and imCode are read from the
     * JSON string stored under "Uri", not from separate extras.
     */
    private void readArguments()
    {
        currentMessage = null;
        Bundle extras = getArguments();
        uid = extras.getString("uid");
        comeFrom = extras.getString("comefrom");
        backTarget = extras.getString("back");
        nickName = extras.getString("nickname");
        // Missing chat options give bizType 0.
        bizType = chatOptions == null ? 0 : chatOptions.bizType;
        isCounselor = extras.getString("isCounselor");

        // A missing or empty flag defaults to "0", so setupExtendNotice's card check is false
        // unless "1" is passed explicitly.
        if (TextUtils.isEmpty(isCounselor))
            isCounselor = "0";

        noticeTitle = extras.getString("textTitle");
        noticeDesc = extras.getString("textDesc");
        style = extras.getString("style");
        avatarUrl = extras.getString("urlAvatar");
        jumpUrl = extras.getString("jumpUrl");
        bannerUrl = extras.getString("banner");
        mateListUrl = extras.getString("mateListUrl");
        gid = extras.getString("gid");
        shareMessage = extras.getParcelable("chat_message_share");
        uri = extras.getString("Uri");
        robotId = extras.getString("robot");
        eventId = extras.getString("event_id");
        orderId = CommonUtils.getJsonString(uri, "orderId");

        try
        {
            // Long.valueOf throws on a null, empty or non-numeric orderId; the catch turns each
            // such case into 0, while "12345" becomes 12345.
            orderIdValue = Long.valueOf(orderId);
        } catch (Exception e)
        {
            e.printStackTrace();
            orderIdValue = 0;
        }

        productId = CommonUtils.getJsonLong(uri, "productId");
        imCode = CommonUtils.getJsonString(uri, "IMCode");
        threadId = extras.getString("mThreadId");
        dialogId = extras.getString("dialogid");
    }

    /**
     * Keeps the inflater and container for later inflation and returns the base class's view
     * unchanged.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        return fragmentView;
    }

    /**
     * Both custom action codes map to one ExtendHolderFactory that is given this fragment as its
     * ChatMenuCallBack; registration happens before the base onCreate runs.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        ExtendHolderFactory holderFactory = new ExtendHolderFactory(getActivity(), this);
        ChatMessageHolderFactory.registerCustomMessage("CTL01", IMCustomMessage.class, holderFactory);
        ChatMessageHolderFactory.registerCustomMessage("CTL02", IMCustomMessage.class, holderFactory);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (needsRefresh)
        {
            needsRefresh = false;
            pullLatestMessages();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resets the shared debug flag each time the view is created.
        ChatEnvConfig.debugEnabled = false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Arguments are read before super.onActivityCreated, so overrides such as generatePageCode
        // already see comeFrom, uid and bizType if the base setup calls them.
        readArguments();
        super.onActivityCreated(savedInstanceState);
        this.chat_input.setHint("输入消息:");
        this.llExtendNotice.setOrientation(LinearLayout.VERTICAL);
        // Thread creation is asynchronous; threadId is still empty when the lines below run.
        createMessageThread();
        setupExtendNotice();

        // For comeFrom "1", the session source banner and service summary are requested. Otherwise
        // the advisor summary is fetched and the settings entry is hidden.
        if ("1".equals(comeFrom))
        {
           loadSessionSource();
           loadServiceNotice();
        } else
        {
            fetchSessionInfo();
            settingView.setVisibility(View.GONE);
        }

        // A shared message passed in the arguments is sent immediately and becomes currentMessage
        // for send tracking.
        if (shareMessage != null)
        {
            currentMessage = shareMessage;
            mPresenter.sendMessage(shareMessage);
        }

        String chatName = tvTitle.getText().toString();

        // Replaces a placeholder or empty title with the partner's nickname from the SDK user
        // service, or the masked uid when the nickname is empty. The title is left as is when no
        // user info is cached.
        if ("聊天名称".equals(chatName) || TextUtils.isEmpty(chatName))
        {
            IMUserService userService = IMSDK.getService(IMUserService.class);

            IMUserInfo userInfo = userService.userInfo(uid);
            if (userInfo != null)
            {
                String name = userInfo.getNick();
                if (!TextUtils.isEmpty(name))
                    tvTitle.setText(name);
                else
                    tvTitle.setText(StringMasker.maskMiddle(uid));
            }
        }
    }

    protected void reLoadMessages()
    {
        // no-op
    }

    /**
     * Sends a message built by the notice card's send button. createMessageThread is asynchronous,
     * so a message sent while threadId is empty still carries the empty id. The sender is set to
     * the logged-in user before handing the message to the presenter.
     */
    public void myOnClick(IMMessage message)
    {
        if (TextUtils.isEmpty(threadId))
            createMessageThread();

        message.setThreadId(threadId);
        message.setBizType(bizType + "");
        message.setSenderJId(LoginHelper.getUserId());
        currentMessage = message;
        mPresenter.sendMessage(message);
    }

    @Override
    public void robotOnClick(int position, List<MenuInfoDTO> menuList)
    {

    }

    @Override
    public void menuOnClick(MenuInfoDTO menuItem)
    {

    }

    /**
     * Shows the transfer dialog, then asks the server which advisor should handle the order
     * described by orderJson. The dialog is dismissed when the response arrives on the UI thread.
     */
    @Override
    public void orderOnClick(String orderJson, ImkitChatMessage chatMessage)
    {
        showTransferDialog();

        // Built with the advisor-event request name, the order JSON, and this chat's dialog id;
        // the current partner uid is attached as the guide.
        final AdvisorEventSend advisorRequest = AdvisorEventSend.obtain(orderJson, true, "GetAdvisorEventV2", 0, this.dialogId);
        advisorRequest.setGuideUid(uid);

        advisorRequest.sendRequest(new BaseSend.CallBackObject() {

            @Override
            public void CallbackFunction(boolean statusSuccess, final Object sendObject) {

                // The callback can arrive after the fragment is detached; without an activity,
                // nothing is shown.
                if (getActivity() == null)
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (transferDialog != null)
                                transferDialog.dismiss();

                            JSONObject jsonObject = new JSONObject(sendObject.toString());
                            String chatEventDetail = jsonObject.getString("data");
                            if (TextUtils.isEmpty(chatEventDetail))
                                return;

                            jsonObject = new JSONObject(chatEventDetail);
                            String advisorUid = jsonObject.getString("processorUID");
                            // org.json returns the text "null" for a JSON null, so both an empty
                            // and a null processor count as no advisor available.
                            if (TextUtils.isEmpty(advisorUid) || advisorUid.equals("null"))
                            {
                                // With no advisor, the server's outServiceInfo tips are shown, or
                                // a generic network message when the tips are empty.
                                String outServiceInfoStr = jsonObject.getString("outServiceInfo");
                                JSONObject outServiceInfo = new JSONObject(outServiceInfoStr);
                                String tips = outServiceInfo.getString("tips");

                                if (TextUtils.isEmpty(tips))
                                    tips = "网络异常，请重试！";

                                CommonUtils.showCenterToast(getActivity(), tips);
                            }
                            else
                            {
                                // With an advisor, a new chat with that uid is opened and this
                                // screen finishes. bizType comes from the tapped message, or 4
                                // when it cannot be parsed as an int.
                                Intent intent = new Intent(getActivity(), CTSingleChatActivity.class);
                                intent.putExtra("uid", advisorUid);

                                try {
                                    int bt = Integer.valueOf(chatMessage.getBizType());
                                    intent.putExtra("bizType", bt);
                                } catch (Exception e) {
                                    intent.putExtra("bizType", 4);
                                    e.printStackTrace();
                                }

                                intent.putExtra("event_id", "CtripApp");

                                getActivity().startActivity(intent);
                                getActivity().finish();
                            }
                        } catch (Exception e) {
                            CommonUtils.showCenterToast(getActivity(), "网络异常，请重试！");
                            e.printStackTrace();
                        }
                    }
                });


            }
        });
    }

    @Override
    public boolean back()
    {
        // The home activity class is looked up through the Bus registry and started before the
        // base back handling runs.
        if ("home".equals(backTarget))
        {
            Intent intent = new Intent(getActivity(), (Class<?>) Bus.callData(null, "home/GET_HOME_CLASSNAME"));
            getActivity().startActivity(intent);
            return super.back();
        }
        return super.back();
    }

    public String generateChatId()
    {
        return chatId;
    }

    protected String generatePageCode()
    {
        // Selects one of two tracking page codes; only comeFrom "1" gives the first.
        return "1".equals(comeFrom) ? "wxg_im_sngl_chat" : "vac_im_sngl_chat";
    }

    public ConversationType generateConversationType()
    {
        return ConversationType.CHAT;
    }

    private void createMessageThread()
    {
        try {
            final org.json.JSONObject extendJson = new org.json.JSONObject();
            final IMThreadInfo threadInfo = new IMThreadInfo();

            // The extend payload is a JSON object whose "code" is an empty string.
            extendJson.put("code", "");
            threadInfo.setExtend(extendJson.toString());

            String threadLink = "ctrip://wireless/tour_chat?bizType=" + bizType + "&uid=" + LoginHelper.getUserId() + "&uidbak=" + uid + "&comefrom=" + comeFrom;
            threadInfo.setNativeLink(threadLink);
            threadInfo.setH5Link(threadLink);
            threadInfo.setHybridLink(threadLink);
            // The thread id and subject are sent as empty strings.
            threadInfo.setThreadId("");
            threadInfo.setSubject("");

            final IMChatService imChatService = IMSDK.getService(IMChatService.class);

            imChatService.createThread(threadInfo, new IMResultCallBack<IMThreadInfo>() {
                @Override
                public void onResult(ErrorCode errorCode, IMThreadInfo threadInfo, Exception exception) {
                    onThreadCreated(errorCode, threadInfo, exception);
                }

                public void onThreadCreated(ErrorCode errorCode, IMThreadInfo threadInfo, Exception exception) {
                    if (errorCode == ErrorCode.SUCCESS) {
                        try
                        {
                            // A null id from the service is stored as an empty string, so later
                            // isEmpty checks keep retrying creation.
                            threadId = threadInfo.getThreadId();
                            if (TextUtils.isEmpty(threadId))
                                threadId = "";
                        } catch (Exception e1)
                        {
                            CTTourLogUtil.d("djg requestMessageThreadInfo--e1:" + e1.getMessage());

                            LocalLog.dump("djg requestMessageThreadInfo--e1:" + e1.getMessage());
                        }


                        // Only the first successful creation triggers the default message; later
                        // calls just refresh threadId.
                        if (threadPending) {
                            threadPending = false;
                            sendThreadReadyMessage();
                        }
                    } else {
                        // On failure, only logging happens; threadId keeps its previous value.
                        CTTourLogUtil.d("djg createMessageThread--e:" + exception.getMessage());

                        LocalLog.dump("djg createMessageThread--e:" + exception.getMessage());
                    }

                }
            });
        }catch (Exception e)
        {
            CTTourLogUtil.d("djg createMessageThread-22-e:" + e.getMessage());
            LocalLog.dump("djg createMessageThread-22-e:" + e.getMessage());
        }
    }

    /**
     * Called by the base class for outgoing messages. The profile hint is checked once, unless
     * hasAdvisorTip is set, and then the message is stamped with threadId and bizType and
     * remembered as currentMessage.
     */
    @Override
    public void setMessageParams(IMMessage message)
    {
        super.setMessageParams(message);

        if (this.tipSent == false && !this.hasAdvisorTip)
        {
            IMUserInfo userInfo = CommonUtils.getUserInfo(LoginHelper.getUserId());
            if (userInfo != null)
            {
                String warnMsg = "";
                String avatar = userInfo.getPortraitUrl();
                // This local name shadows the nickName field; it holds the logged-in user's
                // nickname, not the partner's.
                String nickName = CtripLoginManager.getUserModel().nickName;
                // Later assignments override earlier ones. A missing nickname alone selects the
                // first text, a missing avatar alone the second, and both missing the combined
                // third text.
                if (TextUtils.isEmpty(nickName))
                    warnMsg = "您当前尚未补充昵称，有头有脸才更容易获得旅友回复哦~去设置";
                if (TextUtils.isEmpty(avatar))
                    warnMsg = "您当前尚未补充头像，有头有脸才更容易获得旅友回复哦~去设置";
                if (TextUtils.isEmpty(nickName) && TextUtils.isEmpty(avatar))
                    warnMsg = "您当前尚未补充头像和昵称，有头有脸才更容易获得旅友回复哦~去设置";

                // The hint is inserted locally through sendSystemTip and is not sent to the
                // partner.
                if (!TextUtils.isEmpty(warnMsg))
                    sendSystemTip(warnMsg);
            }
            // Set even when no user info was found, so the check is not repeated for later
            // messages.
            this.tipSent = true;
        }

        if (TextUtils.isEmpty(threadId))
            createMessageThread();

        message.setThreadId(threadId);
        message.setBizType(bizType + "");
        this.currentMessage = message;
    }

    /**
     * Logs send results for tracking after the base class updates the message. The fields are read
     * from currentMessage, the message last prepared by this class.
     */
    @Override
    public void messageSent(final IMMessage message, MessageSendStatus status)
    {
        super.messageSent(message, status);
        if (status == MessageSendStatus.SENT) {
            Map<String, Object> map = new HashMap<>();
            String senderJId = this.currentMessage.getSenderJId();
            String partnerJId = this.currentMessage.getPartnerJId();

            if (senderJId == null)
                senderJId = "";
            if (partnerJId == null)
                partnerJId = "";

            String gid = "";
            // The two ids are ordered lexicographically so both participants get the same gid;
            // sender "b" and partner "a" give "a_b", as does the reverse.
            if (senderJId.compareTo(partnerJId) < 0) {
                gid = senderJId + "_" + partnerJId;
            } else {
                gid = partnerJId + "_" + senderJId;
            }

            long sendTime = this.currentMessage.getSentTime();
            map.put("gid", gid);
            map.put("send_uid", senderJId);
            map.put("receive_uid", partnerJId);
            map.put("send_time", sendTime);

            if (advisorId > 0) {
                map.put("is_advisor", "1");
            } else {
                map.put("is_advisor", "0");
            }

            TourTrackUtil.logAction("c_im_threadid_stat", map);

            // The extra success event is logged only for comeFrom "1".
            if (!TextUtils.isEmpty(comeFrom) && comeFrom.equals("1")) {

                IMMessageContent content = this.currentMessage.getContent();
                Map<String, Object> logMap = new HashMap<>();
                logMap.put("sendType", "1");
                logMap.put("size", "");
                logMap.put("countryType", "");
                logMap.put("url", "");
                logMap.put("isRetry", "");

                // Content types map to codes: text 0, image 1, location 6, audio 4, card 2, custom
                // 7. Any other type keeps the default "1".
                if (content instanceof IMTextMessage) {
                    logMap.put("sendType", "0");
                } else if (content instanceof IMImageMessage) {
                    logMap.put("sendType", "1");
                } else if (content instanceof IMLocationMessage) {
                    logMap.put("sendType", "6");
                } else if (content instanceof IMAudioMessage) {
                    logMap.put("sendType", "4");
                } else if (content instanceof IMCardMessage) {
                    logMap.put("sendType", "2");
                } else if (content instanceof IMCustomMessage) {
                    logMap.put("sendType", "7");
                }

                TourTrackUtil.logAction("o_im_send_success", logMap);
            }

        } else if (status == MessageSendStatus.ERROR) {

            // Failed sends are logged with the same type codes, again only for comeFrom "1"; other
            // statuses log nothing.
            if (!TextUtils.isEmpty(comeFrom) && comeFrom.equals("1")) {

                IMMessageContent content = this.currentMessage.getContent();
                Map<String, Object> logMap = new HashMap<>();
                logMap.put("sendType", "1");
                logMap.put("size", "");
                logMap.put("countryType", "");
                logMap.put("url", "");
                logMap.put("isRetry", "");

                if (content instanceof IMTextMessage) {
                    logMap.put("sendType", "0");
                } else if (content instanceof IMImageMessage) {
                    logMap.put("sendType", "1");
                } else if (content instanceof IMLocationMessage) {
                    logMap.put("sendType", "6");
                } else if (content instanceof IMAudioMessage) {
                    logMap.put("sendType", "4");
                } else if (content instanceof IMCardMessage) {
                    logMap.put("sendType", "2");
                } else if (content instanceof IMCustomMessage) {
                    logMap.put("sendType", "7");
                }

                TourTrackUtil.logAction("o_im_send_fail", logMap);
            }

        }
    }

    /**
     * Handles two request codes, and only when the result is RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != android.app.Activity.RESULT_OK)
            return;

        // Reward result: builds a one-line summary from the returned extras and sends it as a
        // custom message through sendRewardTip.
        if (requestCode == 1003)
        {
            Bundle extras = data.getExtras();

            if (extras == null)
                return;

            String result = "";
            int spareType = extras.getInt("spareType");
            int spare = extras.getInt("spare");
            int rankingIndex = extras.getInt("RankingIndex");

            String name = extras.getString("NickName");

            // Without a returned nickname, the logged-in user's cached nickname is used; if none
            // is cached, name stays null and is printed as "null".
            if (TextUtils.isEmpty(name))
            {
                IMUserInfo userInfo = CommonUtils.getUserInfo(LoginHelper.getUserId());
                if (userInfo != null)
                    name = userInfo.getNick();
            }

            // spareType 1 with spare 0 gives the zero-points text. spareType 2 gives the points
            // text, with the rise appended only when RiseOrder is above 0 and RankingIndex is at
            // most 30. Example: spare 50, RiseOrder 3 and RankingIndex 10 include "50" and "3";
            // RankingIndex 31 drops the rise. Any other combination leaves result empty, and it is
            // still sent.
            if (spareType == 1 && spare == 0) {
                result = name + "打赏给微领队0积分，领队排名原地踏步";
            }
            else if (spareType == 2){
                int riseOrder = extras.getInt("RiseOrder");

                if (riseOrder > 0 && rankingIndex <= 30) {
                    result = name + "打赏给微领队" + spare + "积分,领队排名上升"  + riseOrder + "名";
                } else {
                    result = name + "打赏给微领队" + spare + "积分";
                }
            }

            sendRewardTip(result);
        }
        else if (requestCode == 1000)
        {
            // Request code 1000 returns text for the input box.
            Bundle bundle = data.getExtras();
            String returnContent = bundle.getString("result");
            if (StringUtil.isNotEmpty(returnContent))
            {
                this.chat_input.setText(returnContent);
                Editable inputText = chat_input.getText();
                // Moves the cursor to the end of the inserted text.
                if (inputText instanceof Spannable)
                    Selection.setSelection(inputText, inputText.length());
            }
        }
    }

    /**
     * Adds a hint bubble only to the local message list through addExtendMessages, not through the
     * presenter. The holder factory for CTSystemChatExtendMessage is registered again on every
     * call. Both timestamps are set to the current time.
     */
    private void sendSystemTip(String tip)
    {
        try {
            CTSystemChatExtendMessage customMessage = new CTSystemChatExtendMessage();
            customMessage.setContent(tip);

            IMMessage message = buildMessage(ConversationType.CHAT, uid, customMessage);


            message.setSentTime(System.currentTimeMillis());
            message.setReceivedTime(System.currentTimeMillis());
            SystemHintHolderFactory extendHolderFactory = new SystemHintHolderFactory(getActivity(), uid);
            ChatMessageHolderFactory.registerMessageType(CTSystemChatExtendMessage.class, extendHolderFactory);
            List<IMMessage> messages = new ArrayList<>();
            messages.add(message);
            addExtendMessages(messages);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the reward text in a JSON payload with action "NTL03" and isPresent true. MessageUtil
     * turns it into content under type "1007", and the result is sent to the partner like any
     * other message.
     */
    private void sendRewardTip(String result)
    {
        try {
            final org.json.JSONObject exJson = new org.json.JSONObject();

            exJson.put("title", result);
            exJson.put("action", "NTL03");
            exJson.put("ext", "");
            exJson.put("isPresent", true);

            IMMessageContent messageContent = MessageUtil.getIMMessageContent(exJson.toString(), "1007");

            IMMessage message = buildMessage(ConversationType.CHAT, uid, messageContent);

            // createMessageThread is asynchronous, so if threadId is empty this message still goes
            // out with the empty id.
            if (TextUtils.isEmpty(threadId))
                createMessageThread();

            message.setThreadId(threadId);
            message.setBizType(bizType + "");

            mPresenter.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The id passed as senderId is stored as the partner; the message gets the placeholder id
     * "-1", direction SEND, status SENDING, and is marked as read.
     */
    private IMMessage buildMessage(ConversationType conversationType, String senderId, IMMessageContent content) {
        IMMessage message = new IMMessage();
        message.setPartnerJId(senderId);
        message.setMessageId("-1");
        message.setMessageDirection(MessageDirection.SEND);
        message.setConversationType(conversationType);
        message.setSendStatus(MessageSendStatus.SENDING);
        message.setReceivedStatus(MessageReceivedStatus.READ);
        message.setContent(content);

        return message;
    }

    public void onAvatarClick(ImkitChatMessage message, boolean myMessage, ImageView avatarView)
    {
        handleAvatarClick(message);
    }

    /**
     * Messages with an empty sender are ignored. The sender is compared case-insensitively with
     * the logged-in id to tell the user's own avatar from the partner's. A cached click URL wins;
     * otherwise comeFrom "1" opens the profile pages, and other modes fetch session URLs with
     * autoAction 1 (own) or 2 (partner), which opens the URL once it arrives.
     */
    private void handleAvatarClick(IMMessage message)
    {
        String sender = message.getSenderJId();

        if (!TextUtils.isEmpty(sender))
        {
            if (sender.equalsIgnoreCase(LoginHelper.getUserId()))
            {
                if (!TextUtils.isEmpty(myAvatarClickUrl))
                {
                    CtripH5Manager.openUrl(getActivity(), myAvatarClickUrl, null);
                    return;
                }

                if ("1".equals(comeFrom))
                {
                    H5Navigator.openMyInfo(getActivity(), 0);
                }
                else
                {
                    loadSessionUrls(1);
                }
            } else
            {
                if (!TextUtils.isEmpty(oppositeAvatarClickUrl))
                {
                    CtripH5Manager.openUrl(getActivity(), oppositeAvatarClickUrl, null);
                    return;
                }

                if ("1".equals(comeFrom))
                {
                    H5Navigator.openInfo(getActivity(), sender, bizType, 0);
                } else
                {
                    loadSessionUrls(2);
                }
            }
        }
    }

    protected boolean needFileSendEntrance()
    {
        return true;
    }

    /**
     * firstLoad is checked only while it is still true. A recent matching card sets it false and
     * stops further checks. With no such card and a mode other than "1", it is cleared and order
     * cards are requested once. With comeFrom "1" and no such card, it stays true, so the next
     * first load checks again.
     */
    @Override
    public void onMessageFirstLoad(List<IMMessage> messages)
    {
        super.onMessageFirstLoad(messages);

        if (firstLoad == true)
        {
            firstLoad = hasFreshCustomMessage(messages);

            if (firstLoad == true && !"1".equals(this.comeFrom))
            {
                firstLoad = false;
                pullOrderMessages();
            }
        }
    }

    // Returns false only when the user already sent the same order card within the last 30 minutes.
    private boolean hasFreshCustomMessage(List<IMMessage> messages)
    {
        if (messages != null && messages.size() > 0)
        {
            long nowSentTime = System.currentTimeMillis();

            // Walks the list in order and skips messages not sent by the logged-in user,
            // non-custom content, and actions other than CTL01 and CTL02; the first card that
            // passes these filters decides the result.
            for (int a = 0; a <= messages.size() - 1; a ++)
            {
                IMMessage message = messages.get(a);
                String senderJId = message.getSenderJId();
                if (TextUtils.isEmpty(senderJId) || !senderJId.toLowerCase().equals(LoginHelper.getUserId().toLowerCase()))
                    continue;

                IMMessageContent content = message.getContent();
                if (content == null || !(content instanceof IMCustomMessage))
                    continue;

                try {
                    IMCustomMessage customMessage = (IMCustomMessage) content;
                    String messageStr = customMessage.getContent();
                    JSONObject customJson = new JSONObject(messageStr);

                    String action = customJson.optString("action", "");
                    if (!"CTL01".equals(action) && !"CTL02".equals(action))
                        continue;

                    String ext = customJson.optString("ext", "");

                    // A card without ext, or without extendInfo inside ext, counts as not
                    // matching, so true is returned.
                    if (TextUtils.isEmpty(ext))
                        return true;

                    ext = CommonUtils.getJsonString(ext, "extendInfo");

                    if (TextUtils.isEmpty(ext))
                        return true;

                    long cardOrderId = CommonUtils.getJsonLong(ext, "orderId");
                    long cardProductId = CommonUtils.getJsonLong(ext, "productId");
                    String cardImCode = CommonUtils.getJsonString(ext, "imcode");
                    // The window is 30 * 60 * 1000 = 1,800,000 ms; a card sent 20 minutes ago is
                    // recent, one sent 40 minutes ago is not.
                    boolean sentRecent = nowSentTime - message.getSentTime() <  30 * 60 * 1000;

                    // All four must hold to return false: same numeric orderId, same productId,
                    // same imcode, and recent. For example, orderId 12345 with productId 0 matches
                    // a card carrying 12345 and 0 only if the codes also match.
                    if (cardOrderId != orderIdValue || cardProductId != productId || !cardImCode.equals(this.imCode) || !sentRecent)
                        return true;

                    return false;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Hides the base notice stub and adds one inflated notice view whose two sections can be shown
     * independently.
     */
    private void setupExtendNotice()
    {
        vsChatNotice.setVisibility(View.GONE);
        noticeView = inflater.inflate(R.layout.imkit_chat_extend_notice, container, false);
        llExtendNotice.addView(noticeView);

        // Banner Mode
        if (!TextUtils.isEmpty(bannerUrl) && !bannerUrl.equals("1") && !bannerUrl.equals("2"))
        {
            llExtendNotice.setVisibility(View.VISIBLE);
            final RelativeLayout extendLayout = (RelativeLayout)noticeView.findViewById(R.id.banner_extend_layout);
            extendLayout.setVisibility(View.VISIBLE);

            final TextView textView = (TextView)noticeView.findViewById(R.id.banner_extend_textview);
            ImageView imageView = (ImageView)noticeView.findViewById(R.id.banner_extend_close);

            textView.setText(bannerUrl);
            textView.setVisibility(View.VISIBLE);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Closing hides only the banner section; the outer notice container stays
                    // visible.
                    extendLayout.setVisibility(View.GONE);
                }
            });
        }

        // Card msg
        boolean shouldBuildCard = "1".equals(isCounselor) && !TextUtils.isEmpty(noticeTitle) && !TextUtils.isEmpty(jumpUrl);

        if (shouldBuildCard)
        {
            if (llExtendNotice.getVisibility() == View.GONE)
                llExtendNotice.setVisibility(View.VISIBLE);

            final LinearLayout extendLayout = (LinearLayout)noticeView.findViewById(R.id.card_extend_layout);
            extendLayout.setVisibility(View.VISIBLE);

            TextView title = (TextView)noticeView.findViewById(R.id.card_extend_text_title);
            ImageView avatar = (ImageView)noticeView.findViewById(R.id.card_extend_iv_avatar);
            TextView desc = (TextView)noticeView.findViewById(R.id.card_extend_text_desc);
            CTTourImageLoader.displaySmallImage(avatar, avatarUrl);
            desc.setText(noticeDesc);
            title.setText(noticeTitle);

            Button send = (Button)noticeView.findViewById(R.id.card_extend_btn_send);
            LinearLayout textLayout = (LinearLayout)noticeView.findViewById(R.id.card_extend_text_layout);

            textLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (!TextUtils.isEmpty(jumpUrl))
                        CtripH5Manager.openUrl(getActivity(), jumpUrl, null);
                }
            });

            // The send button turns the notice fields into a card message with an image URL and
            // sends it through myOnClick, which adds thread, bizType and sender.
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        IMMessage message = MessageBuilder.creatCardMessageWithImageUrl(ConversationType.CHAT, uid, noticeTitle,
                                noticeDesc,avatarUrl, jumpUrl);
                        myOnClick(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ImageView close = (ImageView)noticeView.findViewById(R.id.card_extend_iv_close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    extendLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Requests the session source for this partner and dialog. Only a successful result with a
     * live activity is cast and shown on the UI thread; the try only covers posting the Runnable,
     * not the cast inside it.
     */
    private void loadSessionSource() {
        ChatSessionSourceInfoSender infoSender = ChatSessionSourceInfoSender.getInstance(uid, dialogId);

        infoSender.requestSourceInfo(new BaseSend.CallBackObject() {
            @Override
            public void CallbackFunction(boolean statusSuccess, final Object result) {
                if (getActivity() == null)
                    return;

                if (!statusSuccess)
                    return;

                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VtmImChatSessionSourceGetInfo sourceInfo = (VtmImChatSessionSourceGetInfo)result;
                            showSessionSource(sourceInfo);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void loadServiceNotice()
    {
        GetIMChatSummarySend.create(uid, dialogId).requestSummary(new BaseSend.CallBackObject() {
            @Override
            public void CallbackFunction(boolean statusSuccess, Object sendObject)
            {

            }
        });
    }

    /**
     * Each call inflates and appends another source view to the notice container and makes the
     * container visible; CommonUtils fills it from the response.
     */
    private void showSessionSource(VtmImChatSessionSourceGetInfo sourceInfo) {
        vsChatNotice.setVisibility(View.GONE);
        sessionSourceView = inflater.inflate(R.layout.imkit_chat_session_source, container, false);
        llExtendNotice.addView(sessionSourceView);
        llExtendNotice.setVisibility(View.VISIBLE);
        CommonUtils.bindSourceInfo(getActivity(), sessionSourceView, sourceInfo, llExtendNotice);
    }

    /**
     * Handles an extra input-panel button. actionType 1 sends a review-invite card with the user's
     * own avatar to the partner. Any other type opens targetUrl in the H5 container. This class
     * creates it only with type 2.
     */
    private class ExtendButtonListener implements ChatExtendViewListener
    {
        private int actionType;
        private String targetUrl;

        public ExtendButtonListener(int actionType, String targetUrl)
        {
            this.actionType = actionType;
            this.targetUrl = targetUrl;
        }

        public void onClick(View v) {
            try {

                if (this.actionType == 1) {
                    IMUserService userService = IMSDK.getService(IMUserService.class);
                    IMUserInfo userInfo = userService.userInfo(LoginHelper.getUserId());

                    String avatarUrl = "";
                    if (userInfo != null)
                        avatarUrl = userInfo.getPortraitUrl();

                    String btnUrl = this.targetUrl;
                    IMMessage message = MessageBuilder.creatCardMessageWithImageUrl(ConversationType.CHAT, uid,
                            "请您点评", "是否满意我提供的服务？期待您的点评哦。", avatarUrl, btnUrl);

                    mPresenter.sendMessage(message);
                }
                else
                {
                    CtripH5Manager.openUrl(getActivity(), targetUrl, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the session URLs for an avatar tap. autoAction 1 or 2 tells applySessionUrls which
     * avatar URL to open once the response arrives; a failed request shows a retry toast instead.
     */
    private void loadSessionUrls(final int autoAction)
    {
        SessionUrlsSend urlsSender = SessionUrlsSend.obtain(uid, dialogId);
        urlsSender.sendRequest(new BaseSend.CallBackObject() {
            @Override
            public void CallbackFunction(boolean statusSuccess, final Object sendObject)
            {
                try {
                    if (statusSuccess) {
                        if (getActivity() == null)
                            return;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                IMSessionUrlsDto urls = (IMSessionUrlsDto) sendObject;
                                applySessionUrls(urls, autoAction);
                            }
                        });
                    }
                    else
                    {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "网络异常，请重试", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns true and shows a toast when the text may not be sent. Words are checked only when
     * the partner's role appears in the cached filter role list. A missing cache, no role match,
     * empty text, or any parse error returns false.
     */
    public boolean isTextInvalid(String content)
    {
        // The cache key is the logged-in user id plus a fixed suffix, the same key that
        // saveSensitiveWords writes.
        String sensitiveWordsStr =
                (String)TourSharedPreferencesUtil.get(getActivity(), LoginHelper.getUserId() + "_cttour_chat_SensitiveWords", "");

        if (TextUtils.isEmpty(sensitiveWordsStr))
            return false;

        MessageSensitiveWords sensitiveWords = JSON.parseObject(sensitiveWordsStr, MessageSensitiveWords.class);

        String filterRoleList = sensitiveWords.getFilterRoleList();
        String sensitiveWordsList = sensitiveWords.getSensitiveWordsList();

        try {
            // Role ids are parsed as ints and compared with advisorRoleId. With role list
            // ["1","3"] and advisorRoleId 3, the flag latches true, and the list is not parsed
            // again in later calls.
            if (!sensitiveMatched)
            {
                JSONArray roleIds = new JSONArray(filterRoleList);
                if (roleIds != null && roleIds.length() > 0)
                {
                    for (int a = 0; a < roleIds.length(); a++)
                    {
                        String tempId = roleIds.getString(a);
                        int id = Integer.parseInt(tempId);
                        if (advisorRoleId == id)
                            sensitiveMatched = true;
                    }
                }
            }

            if (sensitiveMatched == true && !TextUtils.isEmpty(content))
            {
                JSONArray sensitiveWordsArray = new JSONArray(sensitiveWordsList);
                if (sensitiveWordsArray != null && sensitiveWordsArray.length() > 0)
                {
                    for (int b = 0; b < sensitiveWordsArray.length(); b++)
                    {
                        String word = sensitiveWordsArray.getString(b);

                        // A plain substring test: the word "abc" blocks "xabcx". The first hit
                        // shows the toast and returns without checking further words.
                        if (!TextUtils.isEmpty(word) && content.indexOf(word) != -1)
                        {
                            Toast.makeText(getActivity(), "您的消息中包含了违规内容，无法发送给对方。", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Fetches the advisor summary used outside comeFrom "1". On success, the response is read on
     * the UI thread for four optional keys, each handled only when present: advisor info, session
     * URLs (applied with autoAction 0), customer-advisor authority, and the sensitive-word list.
     */
    private void fetchSessionInfo()
    {
        ChatSummarySend infoSender = ChatSummarySend.obtain(uid, eventId, dialogId);
        infoSender.sendRequest(new BaseSend.CallBackObject() {
            @Override
            public void CallbackFunction(boolean statusSuccess, final Object sendObject)
            {
                if (getActivity() == null)
                    return;

                if (statusSuccess) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                String advisorInfoStr = CommonUtils.getJsonString(sendObject.toString(), "AdvisorInfo");

                                if (!TextUtils.isEmpty(advisorInfoStr))
                                    parseAdvisorInfo(advisorInfoStr);

                                String sessionInfoStr = CommonUtils.getJsonString(sendObject.toString(), "IMSessionUrlInfo");

                                if (!TextUtils.isEmpty(sessionInfoStr))
                                {
                                    IMSessionUrlsDto obtainedInfo = JSON.parseObject(sessionInfoStr, IMSessionUrlsDto.class);
                                    if (obtainedInfo != null)
                                        applySessionUrls(obtainedInfo, 0);
                                }

                                String customerAdvisorInfoStr = CommonUtils.getJsonString(sendObject.toString(), "CrmViewAuthInfo");

                                if (!TextUtils.isEmpty(customerAdvisorInfoStr))
                                    parseCustomerAdvisor(customerAdvisorInfoStr);

                                String sensitiveWordsStr = CommonUtils.getJsonString(sendObject.toString(), "AdvisorSensitiveWordsInfo");
                                if (!TextUtils.isEmpty(sensitiveWordsStr))
                                    saveSensitiveWords(sensitiveWordsStr);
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
     * Reads the advisor id, the first role entry and, for role 1, provider details. A missing
     * AdvisorId becomes "", Integer.valueOf then throws, and the outer catch skips everything
     * after it, leaving advisorId and advisorRoleId unchanged.
     */
    private void parseAdvisorInfo(String advisorInfoStr)
    {
        try {
            JSONObject advisorInfoJson = new JSONObject(advisorInfoStr);
            try {
                advisorIdText = advisorInfoJson.getString("AdvisorId");
            } catch (Exception e) {
                e.printStackTrace();
                advisorIdText = "";
            }

            advisorId = Integer.valueOf(advisorIdText);
            System.out.println("advisorIdINT-------->" + advisorId);

            String advisorRoleListStr = advisorInfoJson.getString("AdvisorRoleList");

            if (StringUtil.isNotEmpty(advisorRoleListStr))
            {
                JSONArray advisorRoleListArray = new JSONArray(advisorRoleListStr);

                if (advisorRoleListArray != null && advisorRoleListArray.length() > 0)
                {
                    // Only the first role entry is used; a missing AdvisorRoleId resets the role
                    // to 0.
                    JSONObject advisorRoleJson = advisorRoleListArray.getJSONObject(0);
                    try {
                        advisorRoleId = advisorRoleJson.getInt("AdvisorRoleId");
                    } catch (Exception e) {
                        e.printStackTrace();
                        advisorRoleId = 0;
                    }

                    if (advisorRoleId == 1)
                    {
                        try {
                            String providerStr = advisorInfoJson.getString("ProviderInfo");
                            if (StringUtil.isNotEmpty(providerStr))
                            {
                                JSONObject providerJson = new JSONObject(providerStr);
                                // On a provider parse error, only providerId is reset; brandId and
                                // providerName keep whatever was already assigned.
                                providerId = providerJson.getString("ProviderId");
                                brandId = providerJson.getString("BrandId");
                                providerName = providerJson.getString("ProviderName");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            providerId = "";
                        }
                    }
                }
            }

            if (advisorId > 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * autoAction 0 comes from fetchSessionInfo and adds the comment button; each such call adds
     * another button. 1 opens the user's own avatar URL, and 2 opens the partner's. Both cached
     * avatar URLs are overwritten with the response values, even when empty, so a later tap falls
     * back to the request path.
     */
    private void applySessionUrls(IMSessionUrlsDto urlDto, final int autoAction)
    {
        String inviteCommentUrl = urlDto.getInviteCommentUrl();
        if (!TextUtils.isEmpty(inviteCommentUrl) && autoAction == 0)
        {
        }

        String commentUrl = urlDto.getCommentUrl();
        if (!TextUtils.isEmpty(commentUrl) && autoAction == 0)
        {
            Bitmap commentBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.chat_input_ext_comment);
            addExtendButton(new ExtendButtonListener(2, commentUrl), commentBitmap, "点评顾问");
        }

        oppositeAvatarClickUrl = urlDto.getOppositeAvatarClickUrl();
        if (!TextUtils.isEmpty(oppositeAvatarClickUrl) && autoAction == 2)
            CtripH5Manager.openUrl(getActivity(), oppositeAvatarClickUrl, null);

        myAvatarClickUrl = urlDto.getMyAvatarClickUrl();
        if (!TextUtils.isEmpty(myAvatarClickUrl) && autoAction == 1)
            CtripH5Manager.openUrl(getActivity(), myAvatarClickUrl, null);
    }

    /**
     * Parse errors leave customerAdvisorId at its previous value.
     */
    private void parseCustomerAdvisor(String customerAdvisorStr)
    {
        try {
            JSONObject customerAdvisorJson = new JSONObject(customerAdvisorStr);
            customerAdvisorId = customerAdvisorJson.getInt("CustomerAdvisorId");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the server list when no cached copy exists. Otherwise it replaces the cache only when
     * both copies parse, both versions are non-empty and they differ; cached "3" and new "4"
     * replace it, while an empty new version keeps the old copy. A parse exception here reaches
     * the try in fetchSessionInfo.
     */
    private void saveSensitiveWords(String sensitiveWordsStr)
    {
        MessageSensitiveWords newSensitiveWords = JSON.parseObject(sensitiveWordsStr, MessageSensitiveWords.class);

        String sensitiveWordsStrLocal =
                (String)TourSharedPreferencesUtil.get(getActivity(), LoginHelper.getUserId() + "_cttour_chat_SensitiveWords", "");

        if (!TextUtils.isEmpty(sensitiveWordsStrLocal))
        {
            MessageSensitiveWords oldSensitiveWords = JSON.parseObject(sensitiveWordsStrLocal, MessageSensitiveWords.class);

            if (newSensitiveWords != null && oldSensitiveWords != null)
            {
                String newVersion = newSensitiveWords.getVersion();
                String oldVersion = oldSensitiveWords.getVersion();

                if (!TextUtils.isEmpty(newVersion) && !TextUtils.isEmpty(oldVersion))
                {
                    if (!oldVersion.equals(newVersion))
                    {
                        TourSharedPreferencesUtil.put(getActivity(), LoginHelper.getUserId() + "_cttour_chat_SensitiveWords", sensitiveWordsStr);
                    }
                }
            }
        }
        else
        {
            TourSharedPreferencesUtil.put(getActivity(), LoginHelper.getUserId() + "_cttour_chat_SensitiveWords", sensitiveWordsStr);
        }
    }

    /**
     * Asks the server to send order or product cards into this chat when any of orderId, productId
     * or imCode is present. After success, a background thread pulls the latest messages twice,
     * one second apart, so the new card appears in the list.
     */
    private void pullOrderMessages()
    {
        if (!TextUtils.isEmpty(orderId) || this.productId != 0 || !TextUtils.isEmpty(imCode))
        {
            SendCardSender sendCardSender = SendCardSender.createWithParams(uri, orderId, imCode, productId, uid, "SINGLE", dialogId);

            sendCardSender.sendCardMessage(new BaseSend.CallBackObject() {
                @Override
                public void CallbackFunction(boolean statusSuccess, Object result)
                {
                    if (statusSuccess)
                    {
                        if (!statusSuccess)
                            return;

                        new Thread(new Runnable() {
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
                        }).start();
                    }
                }
            });
        }
    }

    /**
     * Builds a new dialog on each call and stores it in transferDialog, where orderOnClick
     * dismisses it once the advisor response arrives. Touching outside does not close it; the
     * close icon and the back key both dismiss it.
     */
    private void showTransferDialog()
    {
        try {
            LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = layoutInflater.inflate(R.layout.imkit_chat_extend_transfer, null);
            transferDialog = new Dialog(getActivity(), R.style.AlertDialogStyle);
            transferDialog.addContentView(dialogView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            transferTextView = (TextView)dialogView.findViewById(R.id.transfer_dialog_text);
            transferTextView.setText("正在为您转接");

            ImageView imageView = (ImageView)dialogView.findViewById(R.id.transfer_dialog_close);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    transferDialog.dismiss();
                }
            });

            transferDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface currentDialog) {
                    currentDialog.dismiss();
                }
            });

            transferDialog.setCanceledOnTouchOutside(false);
            transferDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once, after the first successful thread creation, so threadId is normally already
     * set. ChatUtils may return no default message, and then nothing is sent.
     */
    private void sendThreadReadyMessage()
    {
        IMMessage message = ChatUtils.buildDefaultChatMessage(uid);

        if (message != null)
        {
            if (TextUtils.isEmpty(threadId))
                createMessageThread();

            message.setThreadId(threadId);
            message.setBizType(bizType + "");
            mPresenter.sendMessage(message);
        }
    }

    /**
     * A non-empty uri marks a consult entry: the listener receives true and false is returned.
     * Without a uri, the listener receives false and true is returned.
     */
    protected boolean showUnreadMsgCount() {

        boolean isConsulted = false;

        if (!TextUtils.isEmpty(uri)){
            isConsulted = true;
            if (refreshCallback != null) {
                refreshCallback.onVisibilityChange(true);
            }
            return !isConsulted;
        } else {
            isConsulted = false;
            if (refreshCallback != null) {
                refreshCallback.onVisibilityChange(false);
            }
        }

        return !isConsulted;
    }
}
