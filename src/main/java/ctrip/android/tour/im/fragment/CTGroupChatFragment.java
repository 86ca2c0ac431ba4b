/*
 * Adds group-specific features to the imkit group chat page: a foldable extension toolbar, a
 * rotating bulletin bar with a detail dialog, a one-time profile hint, reward notices, member
 * mentions and avatar popups. Once the activity exists, it starts three server requests, for a
 * travel-group flag, bulletins and the toolbar. Each callback checks that the fragment still has
 * an activity and then posts to the UI thread before touching views. The bulletin rotation thread
 * shares noticeAutoScroll and noticeIndex with the title tap and the detail dialog, and onDestroy
 * stops that thread. Results from the picker, reward and settings pages come back through
 * onActivityResult.
 */
package ctrip.android.tour.im.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.contract.OnChooseCallback;
import ctrip.android.imkit.fragment.GroupChatFragment;
import ctrip.android.imkit.utils.NoDoubleClickListener;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.LoadGroupInfoEvent;
import ctrip.android.imkit.viewmodel.events.SystemCustomMessageClickEvent;
import ctrip.android.imkit.widget.chat.ChatMessageHolderFactory;
import ctrip.android.imkit.widget.chat.ChatMessageInputBar;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMLocationMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.utils.MessageUtil;
import ctrip.android.tour.R;
import ctrip.android.tour.business.component.AutoVerticalScrollTextView;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.im.activity.CTGroupDetailSetActivity;
import ctrip.android.tour.im.adapter2.ToolBarAdapter;
import ctrip.android.tour.im.callback.ChatMenuCallBack;
import ctrip.android.tour.im.callback.IndexCallBack;
import ctrip.android.tour.im.model.BulletinInfo;
import ctrip.android.tour.im.model.ChatMsgModel;
import ctrip.android.tour.im.model.MenuInfoDTO;
import ctrip.android.tour.im.model.ToolBarDTO;
import ctrip.android.tour.im.sender.AdvisorSummarySend;
import ctrip.android.tour.im.sender.BulletinListSender;
import ctrip.android.tour.im.sender.CustomerServiceShowSender;
import ctrip.android.tour.im.sender.GroupToolBarSender;
import ctrip.android.tour.im.ui.GroupChooseActivity;
import ctrip.android.tour.im.ui.SpareActivity;
import ctrip.android.tour.im.ui.VLeaderChatListActivity;
import ctrip.android.tour.im.utils.ChatEnvConfig;
import ctrip.android.tour.im.utils.CommonUtils;
import ctrip.android.tour.im.utils.H5Navigator;
import ctrip.android.tour.im.utils.LoginHelper;
import ctrip.android.tour.im.viewmodel.CTSystemChatExtendMessage;
import ctrip.android.tour.im.viewmodel.ExtendHolderFactory;
import ctrip.android.tour.im.viewmodel.SystemHintHolderFactory;
import ctrip.android.tour.util.TourTrackUtil;
import ctrip.android.view.h5.CtripH5Manager;
import ctrip.business.login.CtripLoginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 群聊天页面，继承imkit的基础聊天页面，添加微领队需要的功能
 */
public class CTGroupChatFragment extends GroupChatFragment implements ChatMenuCallBack {
    /**
     * 群ID
     */
    private String groupId = "";

    /**
     * 调用页面
     */
    private String comeFrom = "";

    /**
     * 是否已提示用户补充资料
     */
    private boolean userTipShown = false;

    private int tipCount = 0;

    private boolean bUsePans = false;

    /**
     * 输入扩展栏的所在位置面板
     */
    private LinearLayout toolContainer;

    /**
     * 扩展区域移动时的回调
     */
    private IndexCallBack moveGuideListener;

    /**
     * 输入扩展栏 （扩展）
     */
    private ViewSwitcher viewSwitcher;

    /**
     * 扩展栏中的菜单内容部分
     */
    private RecyclerView toolRecyclerView;

    private LinearLayout extendLayout;
    /**
     * 工具条箭头icon
     */
    private ImageView arrowIcon;

    /**
     * 会话bizType
     */
    private String bizType;

    /**
     * 是否为旅游团群的标记
     */
    private int travelGroupFlag = 0;

    /**
     * 记录最后一条消息
     */
    private IMMessage lastMessage;

    /**
     * Kept so that onDestroy can cancel the bulletin request that loadBulletin started.
     */
    private BulletinListSender bulletinApi;

    /**
     * The bulletin bar that showBulletin inflates into llExtendNotice. It stays null until the
     * bulletins arrive, and onDestroy removes it only when it was set.
     */
    private View noticeView = null;

    /**
     * Created only when there are at least two bulletins. Both the close button and onDestroy
     * interrupt it, which ends its loop at the next sleep.
     */
    private Thread noticeThread = null;

    /**
     * Shared between the rotation thread and UI callbacks. Tapping the title or closing the bar
     * sets it to false. Closing or cancelling the detail dialog sets it back to true.
     */
    private boolean noticeAutoScroll = true;

    // 用于记录自定义消息
    private ArrayList<ChatMsgModel> chatMsgModels = new ArrayList<>();

    /**
     * Only the UI thread advances this count. The title on screen is bulletins[noticeIndex %
     * size], so with 3 bulletins a value of 4 shows bulletins[1].
     */
    private int noticeIndex = 0;

    /**
     * Saved from onCreateView so that async callbacks can later inflate the toolbar and bulletin
     * layouts.
     */
    private LayoutInflater inflater;

    /**
     * Used only as the layout parent during inflation, with attachToRoot false. The inflated views
     * are then added to other containers.
     */
    private ViewGroup parentView;

    /**
     * Replaced by a new PopupWindow on every showAvatarPopup call.
     */
    private PopupWindow popupWindow;

    private View popupContent;

    /**
     * When true, the settings button and avatar taps return at once. It comes from the isDisabled
     * argument or from setDisabled, and it is read on each click, so a change takes effect
     * immediately.
     */
    private boolean disabled;

    /**
     * Assigns the options straight to chatOptions. The Bundle is read by initArguments during
     * onCreate and should carry gid, bizType and comefrom.
     */
    public static CTGroupChatFragment newInstance(@Nullable Bundle args, ChatActivity.Options options) {
        CTGroupChatFragment f = new CTGroupChatFragment();
        f.setArguments(args);
        f.chatOptions = options;
        return f;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them. Supply
     * arguments through newInstance.
     */
    public CTGroupChatFragment() {
    }

    /**
     * Receives the panel offsets from the input bar listener that showToolBar installs. Both that
     * listener and resetExtendGuide call it directly, so set it before the toolbar can appear.
     */
    public void setMoveGuideImg(IndexCallBack moveGuideListener) {
        this.moveGuideListener = moveGuideListener;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public String generateChatId() {
        // Returns the chatId the base class holds, unchanged.
        return chatId;
    }

    @Override
    protected String generatePageCode() {
        // The enter event is logged only when comeFrom is "1". It fires each time the base class
        // asks for the page code, while the returned code never changes.
        if ("1".equals(comeFrom)) {
            Map<String, Object> params = new HashMap<>();
            params.put("UID", LoginHelper.getUserId());
            params.put("GroupID", groupId);
            params.put("Timestamp", System.currentTimeMillis());
            params.put("ChannelCode", ChatEnvConfig.defaultCode);
            TourTrackUtil.logAction("im_groupchat_enter", params);
        }

        return "wxg_im_grp_chat";
    }

    @Override
    public ConversationType generateConversationType() {
        // Fixes the conversation type the base class uses to group chat.
        return ConversationType.GROUP_CHAT;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate so that getArguments and getActivity are usable. It also
        // registers the custom message holders before any message row is built.
        initArguments();

        // A static flag, so this switches debugging off for every user of ChatEnvConfig, not just
        // this page.
        ChatEnvConfig.debugEnabled = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        parentView = container;
        // The inflater and container are kept before the base class builds the view, because the
        // toolbar and bulletin responses arrive later.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The base view exists by now, so chat_input, settingView and vsChatNotice can be
        // configured. The three loads at the end only start requests, and their callbacks may
        // arrive in any order.
        super.onActivityCreated(savedInstanceState);

        chat_input.setHint("输入消息:");

        // NoDoubleClickListener drops rapid repeat taps. The settings page starts for result, and
        // a returned result code of 1002 makes onActivityResult finish the host activity.
        settingView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (disabled) {
                    return;
                }
                // isEmpty screens out null before equals is called, so a missing comefrom argument
                // only skips the log.
                if (!TextUtils.isEmpty(comeFrom) && comeFrom.equals("1")) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("ChannelCode", ChatEnvConfig.defaultCode);
                    TourTrackUtil.logAction("im_groupchat_clicksetting", params);
                }
                Intent intent = new Intent(getActivity(), CTGroupDetailSetActivity.class);
                intent.putExtra("GID", groupId);
                startActivityForResult(intent, 1002);
            }
        });

        // The base class's notice switcher stays hidden. Bulletins are shown in llExtendNotice
        // instead.
        vsChatNotice.setVisibility(View.GONE);

        loadTravelGroupFlag();

        loadBulletin();

        loadToolBar();
    }


    /**
     * 通过接口加载功能扩展工具栏
     */
    private void loadToolBar() {
        // The callback may run off the UI thread and after the fragment has detached. It therefore
        // returns when there is no activity and otherwise posts to the UI thread. A failed
        // request, a non-list result or an empty list leaves the toolbar hidden. A bad cast is
        // caught and printed.
        GroupToolBarSender.getInstance(groupId).requestToolBar(new BaseSend.CallBackObject() {
            @Override
            public void CallbackFunction(final boolean bSuccess, final Object resultObject) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        if (bSuccess) {
                            try {
                                ArrayList<ToolBarDTO> list = (ArrayList<ToolBarDTO>) resultObject;
                                if (list.size() > 0) {
                                    showToolBar(list);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * Makes the extension area visible and adds the inflated toolbar to chat_extend_guide. It
     * wires a horizontal tool list, the arrow toggle, and the input bar's panel listener. Any
     * exception is printed and leaves whatever was already set up in place.
     */
    private void showToolBar(ArrayList<ToolBarDTO> list) {
        try {
            // 扩展区域设置可见
            chat_extend_guide.setVisibility(View.VISIBLE);
            chat_extend_toolview.setVisibility(View.VISIBLE);

            View view = inflater.inflate(R.layout.layout_im_extend_tool_bar, parentView, false);
            chat_extend_guide.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // 获得各个组件
            toolContainer = view.findViewById(R.id.im_chat_extend_toollayout);
            LinearLayout toolBtnLayout = view.findViewById(R.id.im_chat_extend_toolbtn);
            viewSwitcher = view.findViewById(R.id.im_chat_vs_tool);
            toolRecyclerView = view.findViewById(R.id.rv_tool_list);
            extendLayout = view.findViewById(R.id.im_chat_extend_notice_bg);

            // The adapter gets the title text exactly as it reads when the toolbar response
            // arrives.
            String title = tvTitle.getText().toString();
            ToolBarAdapter adapter = new ToolBarAdapter(getActivity(), list, title, groupId);
            LinearLayoutManager layout = new LinearLayoutManager(getActivity());
            layout.setOrientation(RecyclerView.HORIZONTAL);
            toolRecyclerView.setLayoutManager(layout);//横向列表
            toolRecyclerView.setAdapter(adapter);
            // 箭头
            arrowIcon = view.findViewById(R.id.im_chat_extend_icon);
            /*
             * 工具栏的隐藏显示处理
             */
            toolBtnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleToolView();
                }
            });

            /*
             * 输入栏面板弹出或收起时调整扩展功能区域
             */
            chatMessageInputBar.setOnPansPopListener(new ChatMessageInputBar.OnPansPopListener() {

                // A non-zero offset means an input panel is open. The extension area is hidden and
                // the listener is told to shift by that offset. An offset of 0 means the panel
                // closed, and resetExtendGuide restores the area.
                @Override
                public void onPopUp(int offset) {
                    if (offset != 0) {
                        chat_extend_guide.setVisibility(View.GONE);
                        chat_extend_toolview.setVisibility(View.GONE);
                        // 通知外部按偏移量调整
                        moveGuideListener.onIndexSelected(offset);
                    } else {
                        // 面板收起，重置扩展区域
                        resetExtendGuide();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 切换工具栏的展开和收起
     */
    private void toggleToolView() {
        // The visibility of toolRecyclerView picks the direction. Collapsing flips the switcher to
        // its next child, hides the outer tool view immediately, and hides toolContainer 600 ms
        // later. Expanding shows child 0 and makes all three views visible again at once.
        if (toolRecyclerView.getVisibility() == View.VISIBLE) {
            arrowIcon.setBackgroundResource(R.drawable.chat_arrow_up);
            viewSwitcher.showNext();
            // A background thread does the waiting so the UI thread is not blocked. If the
            // fragment has detached by the time it wakes, getActivity is null and nothing is
            // hidden.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 等待 0.6 秒切换动画结束后再隐藏面板
                        Thread.sleep(600);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 隐藏工具面板, unless the bar was expanded again meanwhile
                                    if (toolRecyclerView.getVisibility() != View.VISIBLE) {
                                        toolContainer.setVisibility(View.GONE);
                                    }
                                }
                            });

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            // 扩展功能区域，整体隐藏
            chat_extend_toolview.setVisibility(View.GONE);
        } else {
            // 工具条显示
            arrowIcon.setBackgroundResource(R.drawable.chat_arrow_down);
            viewSwitcher.setVisibility(View.VISIBLE);
            viewSwitcher.setDisplayedChild(0);
            toolContainer.setVisibility(View.VISIBLE);
            chat_extend_toolview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 重置功能扩展区域为可见，并通知外部恢复位置
     */
    private void resetExtendGuide() {
        // Called when the input panel closes. It restores the guide and sends offset 0 to the
        // listener. The tool view reappears only if toolContainer was not folded, so a bar the
        // user collapsed stays collapsed. Exceptions are caught and printed.
        try {
            chat_extend_guide.setVisibility(View.VISIBLE);
            moveGuideListener.onIndexSelected(0);
            if(toolContainer.getVisibility() == View.GONE)
                chat_extend_toolview.setVisibility(View.GONE);
            else
                chat_extend_toolview.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean back() {
        return super.back();
    }

    /**
     * 初始化各个参数type
     */
    private void initArguments() {
        // 自定义消息注册
        ExtendHolderFactory factory = new ExtendHolderFactory(getActivity(), this);
        // Both custom types share one factory built with this fragment as its menu callback. The
        // registration is static on ChatMessageHolderFactory, so it applies beyond this fragment
        // instance.
        ChatMessageHolderFactory.registerCustomMessage("CTL01", IMCustomMessage.class, factory);
        ChatMessageHolderFactory.registerCustomMessage("CTL02", IMCustomMessage.class, factory);

        // Arguments are required here: a null Bundle makes the following reads throw.
        Bundle bundle = getArguments();

        // Missing keys yield null. Every comeFrom check in this class tolerates null, while a null
        // bizType becomes the text "null" when concatenated in setMessageParams.
        groupId = bundle.getString("gid");
        bizType = bundle.getString("bizType");
        comeFrom = bundle.getString("comefrom");
        // 是否失效显示
        disabled = bundle.getBoolean("isDisabled", false);
    }

    /**
     * 添加会话扩展信息
     */
    @Override
    public void setMessageParams(IMMessage message) {
        // Runs for each outgoing message the base class prepares. On the first call only, it looks
        // up the user's profile and may add one local hint. userTipShown is set even when no
        // profile is found or nothing is missing, so the check never repeats. onMessageFirstLoad
        // can set the flag earlier and skip the hint altogether.
        super.setMessageParams(message);
        //添加用户资料信息
        if (!userTipShown) {
            IMUserInfo userInfo = CommonUtils.getUserInfo(LoginHelper.getUserId());
            String msg = "";
            if (userInfo != null) {
                String avatar = userInfo.getPortraitUrl();
                String nickname = CtripLoginManager.getUserModel().nickName;
                // Later checks overwrite msg, so the combined text wins when both fields are
                // empty. An empty avatar with a nickname gives only the avatar hint.
                if (TextUtils.isEmpty(nickname)) {
                    msg = "您当前尚未补充昵称，有头有脸才更容易获得旅友回复哦~去设置";
                }
                if (TextUtils.isEmpty(avatar)) {
                    msg = "您当前尚未补充头像，有头有脸才更容易获得旅友回复哦~去设置";
                }
                if (TextUtils.isEmpty(nickname) && TextUtils.isEmpty(avatar)) {
                    msg = "您当前尚未补充头像和昵称，有头有脸才更容易获得旅友回复哦~去设置";
                }
                if (!TextUtils.isEmpty(msg)) {
                    sendSystemTip(msg);
                }
            }
            userTipShown = true;
        }
        // 会话相关信息 供读取分类
        message.setBizType("" + bizType);

        // 记录最后一条消息
        lastMessage = message;
    }

    private void loadTravelGroupFlag() {
        // Only a successful response sets the flag to 1, and nothing resets it. chooseMember
        // passes the value held at that moment, which is 0 if the response has not arrived yet.
        CustomerServiceShowSender.getInstance(groupId).checkCustomerServiceShow(new BaseSend.CallBackObject() {
            @Override
            public void CallbackFunction(final boolean bSuccess, Object resultObject) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bSuccess) {
                            travelGroupFlag = 1;
                        }
                    }
                });
            }
        });
    }

    /**
     * 会话监听-发送情况
     */
    @Override
    public void messageSent(IMMessage message, MessageSendStatus status) {
        // Only SENT and ERROR statuses are logged, and only when comeFrom is "1". The content
        // class picks the send type code: text 0, image 1, audio 4, location 6, card 2, custom 7.
        // Any other content keeps the default.
        super.messageSent(message, status);
        if (status == MessageSendStatus.SENT) {
            if (!TextUtils.isEmpty(comeFrom) && comeFrom.equals("1")) {
                /*
                 * 消息发送成功打点
                 */
                IMMessageContent content = message.getContent();
                // The remaining four fields are always sent as empty strings.
                Map<String, Object> params = new HashMap<>();
                params.put("sendType ", "2");// 默认类型为2
                params.put("size", "");
                params.put("countryType", "");
                params.put("url", "");
                params.put("isRetry", "");
                if (content instanceof IMTextMessage) {
                    params.put("sendType ", "0");
                } else if (content instanceof IMImageMessage) {     //图片
                    params.put("sendType ", "1");
                } else if (content instanceof IMLocationMessage) {
                    params.put("sendType ", "6");
                } else if (content instanceof IMAudioMessage) {
                    params.put("sendType ", "4");
                } else if (content instanceof IMCardMessage) {
                    params.put("sendType ", "2");
                } else if (content instanceof IMCustomMessage) {
                    params.put("sendType ", "7");
                }
                TourTrackUtil.logAction("o_im_send_success", params);
            }
        } else if (status == MessageSendStatus.ERROR) {
            // Builds the same payload as the success branch, under the failure event name.
            if (!TextUtils.isEmpty(comeFrom) && comeFrom.equals("1")) {

                IMMessageContent content = message.getContent();
                Map<String, Object> params = new HashMap<>();
                params.put("sendType ", "2");// 默认类型为2
                params.put("size", "");
                params.put("countryType", "");
                params.put("url", "");
                params.put("isRetry", "");
                if (content instanceof IMTextMessage) {
                    params.put("sendType ", "0");
                } else if (content instanceof IMImageMessage) {     //图片
                    params.put("sendType ", "1");
                } else if (content instanceof IMLocationMessage) {
                    params.put("sendType ", "6");
                } else if (content instanceof IMAudioMessage) {
                    params.put("sendType ", "4");
                } else if (content instanceof IMCardMessage) {
                    params.put("sendType ", "2");
                } else if (content instanceof IMCustomMessage) {
                    params.put("sendType ", "7");
                }
                TourTrackUtil.logAction("o_im_send_fail", params);
            }
        }
    }

    /**
     * @param tips 需要显示系统信息内容
     */
    private void sendSystemTip(String tips) {
        // Builds a hint message with both timestamps set to now and hands it to addExtendMessages,
        // not to the presenter's sendMessage that sendSpareNotice uses. The holder factory for the
        // hint class is registered first, so the list can build a row for it. Failures are printed
        // and drop the hint.
        try {
            CTSystemChatExtendMessage msg = new CTSystemChatExtendMessage();
            msg.setContent(tips);

            IMMessage message = buildMessage(ConversationType.CHAT, groupId, msg);
            message.setSentTime(System.currentTimeMillis());
            message.setReceivedTime(System.currentTimeMillis());
            // 将会话信息注册进当前的会话中
            ChatMessageHolderFactory.registerMessageType(CTSystemChatExtendMessage.class, new SystemHintHolderFactory(getActivity(), groupId));
            List<IMMessage> list = new ArrayList<>();
            list.add(message);
            addExtendMessages(list);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void loadBulletin() {
        // The sender is stored before the request starts, so onDestroy can cancel it even while it
        // is pending.
        bulletinApi = BulletinListSender.getInstance(groupId);
        bulletinApi.requestBulletins(new BaseSend.CallBackObject() {
            @Override
            public void CallbackFunction(final boolean bSuccess, final Object resultObject) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null or empty result throws inside this block, and the exception
                            // is caught and printed, so the bar may be left half built.
                            if (bSuccess) {
                                @SuppressWarnings("unchecked") ArrayList<BulletinInfo> data = (ArrayList<BulletinInfo>) resultObject;
                                showBulletin(data);
                            } else {
                                vsChatNotice.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * 加载公告内容
     *
     * @param bulletins 需要显示的公告内容
     */
    private void showBulletin(final ArrayList<BulletinInfo> bulletins) {
        // Needs at least one bulletin, because the first title is shown immediately. With two or
        // more bulletins it starts a thread that moves to the next title every 3 s while
        // noticeAutoScroll is true. With a single bulletin no thread is created.
        vsChatNotice.setVisibility(View.GONE);
        noticeView = inflater.inflate(R.layout.layout_im_gchat_notice, parentView, false);
        llExtendNotice.addView(noticeView);
        llExtendNotice.setVisibility(View.VISIBLE);
        final AutoVerticalScrollTextView noticeTitleView = noticeView.findViewById(R.id.id_item_tv);
        ImageView close = noticeView.findViewById(R.id.rl_notice_close);
        final RelativeLayout noticeLayout = noticeView.findViewById(R.id.rl_notice_notice);
        noticeLayout.setVisibility(View.VISIBLE);

        noticeTitleView.setText(bulletins.get(0).getTitle());
        noticeTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeAutoScroll = false;
                // Opens the bulletin whose title is on screen and pauses rotation until the dialog
                // closes. For example, 3 bulletins and noticeIndex 5 give 5 % 3 = 2, the third
                // bulletin.
                showNoticeDialog(bulletins.get(noticeIndex % bulletins.size()));
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag stops title changes at once, and the interrupt ends the thread at its
                // next sleep. After that, the dialog setting the flag back to true cannot restart
                // rotation.
                noticeAutoScroll = false;
                noticeLayout.setVisibility(View.GONE);
                try {
                    if (noticeThread != null) {
                        noticeThread.interrupt();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        if (bulletins.size() > 1) {
            noticeThread = new Thread() {
                @Override
                public void run() {
                    //默认开启轮换公告
                    while (true) {
                        // Every turn sleeps 3 s, so a paused rotation waits instead of spinning;
                        // the close button's interrupt() ends the loop.
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            return;
                        }
                        if (noticeAutoScroll) {
                            // A detached fragment only skips this turn. The loop keeps running
                            // until an interrupt arrives.
                            if (getActivity() == null) {
                                continue;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the UI thread because noticeTitleView can only be changed
                                    // there. The index moves in the same step, so a tap always
                                    // opens the title on screen.
                                    noticeIndex++;
                                    noticeTitleView.setText(bulletins.get(noticeIndex % bulletins.size()).getTitle());
                                }
                            });
                        }
                    }
                }
            };

            noticeThread.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops rotation, ends the rotation thread and cancels the pending bulletin request, so no
        // callback inflates into a destroyed page.
        noticeAutoScroll = false;
        // The thread ends at its next sleep, whether the interrupt arrives during a sleep or
        // between sleeps.
        if (noticeThread != null) {
            noticeThread.interrupt();
        }
        if (bulletinApi != null) {
            bulletinApi.cancel();
        }

        // Skipped when the page is destroyed before the bulletin response has built the bar.
        if (noticeView != null) {
            llExtendNotice.removeView(noticeView);
        }
    }


    /**
     * 显示公告详细内容
     */
    public void showNoticeDialog(final BulletinInfo info) {
        // Shows an AlertDialog whose window content is a custom layout. With a URL, a blue link
        // phrase is appended and a tap anywhere in the content opens the URL through the H5
        // manager. The close icon dismisses the dialog and resumes rotation, and so does
        // cancelling.
        final AlertDialog alertdialog = new AlertDialog.Builder(getActivity()).create();
        alertdialog.show();
        alertdialog.setCanceledOnTouchOutside(true);
        //注意下面这两行必须在show之后添加
        alertdialog.getWindow().setContentView(R.layout.layout_im_chat_notice_windos);
        TextView itemTitle = alertdialog.getWindow().findViewById(R.id.id_dialog_title);
        itemTitle.setText(info.getTitle());
        TextView contentView = alertdialog.getWindow().findViewById(R.id.id_dialog_content);

        if (!TextUtils.isEmpty(info.getUrl())) {
            String word = "点击查看详情。";
            // The span covers only the appended phrase. With 10 characters of content and the
            // 7-character phrase, it runs from 10 to 17, end exclusive.
            SpannableStringBuilder spannableString = new SpannableStringBuilder(info.getContent() + word);
            int index = info.getContent().length();
            int next = index + word.length();
            ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);
            spannableString.setSpan(blueSpan, index, next, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentView.setText(spannableString);
            // Lets long content scroll inside the dialog's text view.
            contentView.setMovementMethod(ScrollingMovementMethod.getInstance());

            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 打开H5页面--info.getUrl()
                    CtripH5Manager.openUrl(getActivity(), info.getUrl(), null);
                }
            });
        } else {
            contentView.setText(info.getContent());
        }
        ImageView close = alertdialog.getWindow().findViewById(R.id.id_dialog_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertdialog.dismiss();
                noticeAutoScroll = true;
            }
        });
        // Back presses and outside taps cancel the dialog, so this covers the exits other than the
        // close icon, which calls dismiss directly.
        alertdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                noticeAutoScroll = true;
            }
        });
    }

    /**
     * @param title 打赏通知的标题
     */
    private void sendSpareNotice(String title) {
        // Sends a real group message, unlike sendSystemTip. A JSON payload with action NTL03 is
        // turned into content by MessageUtil with type code 1007 and goes out through the
        // presenter. onEventMessage opens the reward page for tapped system messages carrying this
        // same action. Errors are printed and nothing is sent.
        try {
            JSONObject json = new JSONObject();
            json.put("title", title);
            json.put("action", "NTL03");
            json.put("ext", "");
            json.put("isPresent", true);

            IMMessageContent customMessage = MessageUtil.getIMMessageContent(json.toString(), "1007");
            IMMessage message = buildMessage(ConversationType.GROUP_CHAT, groupId, customMessage);
            message.setBizType(bizType); // 会话相关信息 供读取分类

            ((ChatDetailContact.IPresenter) mPresenter).sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Builds an outgoing stub: id "-1", direction SEND, status SENDING, already marked read.
     * Callers set timestamps or bizType afterwards.
     */
    private IMMessage buildMessage(ConversationType type, String friendId, IMMessageContent content) {
        IMMessage message = new IMMessage();
        message.setPartnerJId(friendId);
        message.setMessageId("-1");
        message.setMessageDirection(MessageDirection.SEND);
        message.setConversationType(type);
        message.setSendStatus(MessageSendStatus.SENDING);
        message.setReceivedStatus(MessageReceivedStatus.READ);
        message.setContent(content);
        return message;
    }


    @Override
    protected boolean needFileSendEntrance() {
        // Turns on the base class's file-send entrance for this page.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routing: RESULT_OK with 1003 means the reward page returned, and RESULT_OK with 1000
        // means the member picker returned. A result code of 1002, from the settings page,
        // finishes the host activity whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
        // 处理返回值
        if (resultCode == Activity.RESULT_OK) {
            // 打赏消息返回并处理
            if (requestCode == 1003) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    int spareType = bundle.getInt("spareType");
                    int spare = bundle.getInt("spare");
                    int riseOrder = 0;// 排名上升位置
                    int rankingIndex = bundle.getInt("RankingIndex");
                    String text = "";
                    String nickname = bundle.getString("NickName");
                    // A missing NickName falls back to the nick cached for the logged-in user.
                    if (TextUtils.isEmpty(nickname)) {
                        IMUserInfo info = CommonUtils.getUserInfo(LoginHelper.getUserId());
                        if (info != null) {
                            nickname = info.getNick();
                        }
                    }
                    // spareType 1 with 0 points gives the unchanged-rank text. spareType 2 with 50
                    // points, RiseOrder 3 and RankingIndex 12 appends a rise of 3 places, while
                    // RankingIndex 31 leaves that part out. Any other combination keeps text empty
                    // and sends it as is.
                    if (spareType == 1 && spare == 0) {
                        // 打赏0积分，排名不改变的消息
                        text = nickname + "打赏给微领队0积分，领队排名原地踏步";
                    } else if (spareType == 2) {
                        riseOrder = bundle.getInt("RiseOrder");
                        text = nickname + "打赏给微领队" + spare + "积分";
                        if (riseOrder > 0 && rankingIndex <= 30) {
                            text += ",领队排名上升" + riseOrder + "名";
                        }
                    }

                    sendSpareNotice(text);
                }
            } else if (requestCode == 1000) {
                // 选择@的成员名称、ID
                String name = data.getStringExtra("SELECT_TEXT_CONTENT");
                String id = data.getStringExtra("SELECT_REMIND_ID");
                chatMessageInputBar.chooseSuccess(name,id);
            }
        } else if (resultCode == 1002) {
            getActivity().finish();
        }
    }


    /**
     * 在输入框中插入 @ 指定成员的文本
     * @param text 显示的文本
     * @param id 成员ID
     */
    private void insertAtText(String text, String id) {
        // Adds the mention, then focuses the input and opens the keyboard so typing can continue.
        // It does nothing when chat_input has not been created.
        try {
            if (chat_input != null) {
                chatMessageInputBar.addAtText(id,text);
                chat_input.requestFocus();
                InputMethodManager imm = (InputMethodManager) chat_input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(chat_input, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a new popup on each call, sized by measuring the content with unspecified
     * constraints. It does not take focus and closes on outside touches. It drops below the
     * avatar, shifted right by half the avatar's screen x minus 5 px, so an avatar at x=200 gives
     * an offset of 95.
     */
    private void showAvatarPopup(final Context context, final int role, View parent, final ImkitChatMessage message) {
        popupContent = View.inflate(context, R.layout.layout_im_group_popv, null);
        popupContent.measure(0, 0);
        popupWindow = new PopupWindow(popupContent, popupContent.getMeasuredWidth(), popupContent.getMeasuredHeight());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        popupWindow.showAsDropDown(parent, (location[0] / 2) - 5, 0);

        // 设置查看按钮--有两种模式
        TextView seeBtn = popupContent.findViewById(R.id.id_see_info);

        seeBtn.setOnClickListener(new View.OnClickListener() {
            // 领队通过summary接口获得链接
            @Override
            public void onClick(View v) {
                // Role 2 first requests a summary link for the sender and opens it. Other roles go
                // straight to the member profile.
                if (role == 2) {
                    // 请求领队信息之后--转到领队
                    AdvisorSummarySend.obtain(message.getSenderJId()).sendRequest(new BaseSend.CallBackObject() {
                        @Override
                        public void CallbackFunction(final boolean bSuccess, final Object resultObject) {
                            if (getActivity() == null) {
                                return;
                            }
                            // Only a non-null result decides what happens; bSuccess is not read.
                            // The fallback to the profile runs directly in the callback, not
                            // posted to the UI thread.
                            if (resultObject != null) {
                                // 成功后则直接转，失败则打开成员资料
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CtripH5Manager.openUrl(getActivity(), resultObject.toString(), null);
                                    }
                                });
                            } else {
                                openMemberProfile(message, role);
                            }
                        }
                    });
                } else {
                    openMemberProfile(message, role);
                }
            }
        });

        TextView atBtn = popupContent.findViewById(R.id.id_at_member);
        // Starts VLeaderChatListActivity with the group id and the sender id, plus the sender's
        // avatar and name when user info exists.
        atBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        VLeaderChatListActivity.class);
                if(message.getUserInfo() != null) {
                    intent.putExtra("avatar", message.getUserInfo().avatar);
                    intent.putExtra("userName", message.getUserInfo().userName);
                }
                intent.putExtra("gid", groupId);
                intent.putExtra("vleaderUid", message.getSenderJId());
                getActivity().startActivity(intent);
            }
        });
    }

    /**
     * An empty sender id does nothing. A case-insensitive match with the logged-in user opens the
     * own-profile page. Any other sender opens the group member page with groupId, bizType and the
     * given role.
     */
    private void openMemberProfile(IMMessage message, int role) {
        // 打开资料
        String jid = message.getSenderJId();
        if (!TextUtils.isEmpty(jid)) {
            if (jid.equalsIgnoreCase(LoginHelper.getUserId())) {
                //查看自己的展示页
                H5Navigator.openMyInfo(getActivity(), role);
            } else {
                // 群聊查看成员信息
                H5Navigator.openInfoWithGroup(getActivity(), jid, groupId, bizType, role);
            }
        }
    }

    @Override
    public void onMessageFirstLoad(List<IMMessage> received) {
        // Scans only first batches of at most 20 messages. If any of them was sent by the current
        // user, compared case-insensitively, the profile hint is suppressed. A larger first batch
        // is not scanned, and the hint may still appear.
        super.onMessageFirstLoad(received);
        if (received != null && received.size() <= 20) {
            for (IMMessage msg: received) {
                String senderId = msg.getSenderJId();
                if (!TextUtils.isEmpty(senderId)) {
                    if (senderId.toLowerCase().equals(LoginHelper.getUserId().toLowerCase())) {
                        userTipShown = true;
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoadGroupInfoEvent event) {
    }

    /**
     * Hides the keyboard and opens the member picker for request 1000. It passes the current input
     * text, the group id, bizType as an int and the travel-group flag. bizType must be numeric
     * text, or parseInt throws. The callback argument is not used, and the method returns true
     * whenever it does not throw.
     */
    public boolean chooseMember(OnChooseCallback callback) {
        hideSoftInput();

        Intent intent = new Intent(getActivity(), GroupChooseActivity.class);
        intent.putExtra("groupname", groupId);
        intent.putExtra("remind_oldtext", chat_input.getText().toString());
        intent.putExtra("GROUP_CHAT_TYPE", Integer.parseInt(bizType));
        intent.putExtra("bTravelGroup", travelGroupFlag);
        intent.putExtra("comefrom",comeFrom);
        startActivityForResult(intent, 1000);
        return true;
    }

    /**
     * The work is posted to the UI thread, so callers on any thread can use it. It hides the
     * keyboard from the focused view unless the window's soft input mode is exactly
     * SOFT_INPUT_STATE_HIDDEN.
     */
    private void hideSoftInput() {
        if (getActivity() != null) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                        View view = getActivity().getCurrentFocus();
                        if (view != null) {
                            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }
            });
        }
    }


    public void myOnClick(IMMessage msg) {
    }

    /**
     * The ChatMenuCallBack handlers here are empty, so robot, menu and order clicks have no effect
     * on this page.
     */
    @Override
    public void robotOnClick(int position, List<MenuInfoDTO> menuList) {

    }

    @Override
    public void menuOnClick(MenuInfoDTO menuInfo) {

    }

    @Override
    public void orderOnClick(String orderJson, ImkitChatMessage message) {

    }

    /**
     * 设置 @ 成员的输入内容
     */
    public void setGuideAtEdit(String nickName,String id) {
        // A public entry point for outside callers. The null check and keyboard handling live in
        // insertAtText.
        insertAtText(nickName,id);
    }

    /**
     * 打赏会话扩展入口 点击事件
     */
    @Subscribe
    public void onEventMessage(SystemCustomMessageClickEvent event) {
        // Reacts only to a tapped system custom message whose action is NTL03. It opens the reward
        // page with type 2 for request 1003, and the result then becomes a new reward notice in
        // onActivityResult. chatMsgModels is attached only when it holds entries.
        if(event != null) {
            ImkitChatMessage msg = event.message;
            if(msg != null) {
                IMMessageContent content = msg.getContent();
                if(content instanceof IMCustomSysMessage) {
                    IMCustomSysMessage customMsg = (IMCustomSysMessage) content;
                    if(!TextUtils.isEmpty(customMsg.getAction()) && "NTL03".equals(customMsg.getAction())) {
                        Intent intent = new Intent(getActivity(), SpareActivity.class);
                        intent.putExtra("type", 2);
                        intent.putExtra("gid", groupId);
                        if(chatMsgModels != null && chatMsgModels.size()>0) {
                            intent.putExtra("chatMsgModelArrayList",chatMsgModels);
                        }
                        startActivityForResult(intent, 1003);
                    }
                }

            }
        }
    }

    public void onAvatarClick(ImkitChatMessage msg, boolean isLongClick,ImageView avatarView) {
        // A disabled page ignores the tap. The sender's membership in this chat is looked up
        // through the group service. An unknown member opens the profile with role 0. Role 0 or a
        // long press opens the profile with the real role. Other roles get the popup anchored on
        // the avatar view.
        if (disabled) {
            return;
        }
        IMGroupMember member = ((IMGroupService) IMSDK.getService(IMGroupService.class)).groupMember(msg.getSenderJId(), chatId);
        if (member == null) {
            // 无法读取到信息
            openMemberProfile(msg, 0);
            return;
        }
        int role = member.getUserRole();
        if (role == 0 || isLongClick) {
            openMemberProfile(msg, role);
        } else {
            // 身份成员展示不同资料
            showAvatarPopup(getActivity(), role, avatarView, msg);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, not only the first, and only when comeFrom is "1".
        if ("1".equals(comeFrom)) {
            Map<String, Object> params = new HashMap<>();
            params.put("groupid", groupId);
            TourTrackUtil.logTrace("wei_imchat_groupinfo_loading", params);
        }
    }
}
