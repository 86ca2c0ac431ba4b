/*
 * An Android activity that opens a group chat and hosts it in a CTGroupRobotChatFragment. When the
 * intent carries a "gid" it opens that group at once; otherwise it shows a loading dialog and
 * sends a getGroup request. It keeps asking again after a two-second sleep while the reply carries
 * queue tips, and once a reply names a group jid it fills the fields that openChatFragment packs
 * into the fragment's bundle. The polling flag, cleared in onDestroy, stops late replies and
 * retries. The fragment calls back through UnreadRefreshListener to set the header avatar, tips
 * and loading panel.
 */
package ctrip.android.tour.im.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;

import ctrip.android.basebusiness.env.Env;
import ctrip.android.bus.Bus;
import ctrip.android.imkit.BaseActivity;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.manager.ChatGroupManager;
import ctrip.android.tour.R;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.im.fragment.CTGroupRobotChatFragment;
import ctrip.android.tour.im.helper.ToolViewHelper;
import ctrip.android.tour.im.model.ProductInfo;
import ctrip.android.tour.im.model.SummaryInfo;
import ctrip.android.tour.im.sender.EventOperateSend;
import ctrip.android.tour.im.sender.GroupAssignSend;
import ctrip.android.tour.im.utils.CommonUtils;
import ctrip.android.tour.im.utils.LoginHelper;
import ctrip.android.tour.im.widget.RoundImageView;
import ctrip.android.tour.util.TourTrackUtil;
import ctrip.android.tour.util.cache.TourSharedPreferencesUtil;
import ctrip.android.tour.util.image.CTTourImageLoader;
import ctrip.business.imageloader.listener.ImageLoadListener;
import ctrip.business.login.CtripLoginManager;
import ctrip.business.messagecenter.messageview.CtripMessageBox;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Most fields are filled by initData or by the getGroup reply and are read later by
 * openChatFragment, the traces and cancelQueue. On the "gid" path the reply-filled fields keep
 * their defaults: state 0, eventId 0, and null avatar and owner uid.
 */
public class CTRobotGroupActivity extends BaseActivity {

    private RelativeLayout loadingPanel;
    private LinearLayout loadingLayout;
    private ImageView backButton;
    private TextView tipsText;
    private ImageView badgeImage;
    private RoundImageView avatarImage;
    private TextView dialogText;
    private Dialog loadingDialog;
    private FragmentTransaction transaction;
    private CTGroupRobotChatFragment robotChatFragment;
    private CTGroupRobotChatFragment tkChatFragment;
    /**
     * Starts as "" but initData overwrites it with the "gid" extra, which is null when absent; a
     * later reply may replace it with the assigned GroupJid.
     */
    private String groupId = "";
    private String groupOwnerUid;
    private int state;
    private String avatar;
    private String remark = "";
    /**
     * Stays true until onDestroy. It is read on the UI thread by the reply callback and on the
     * executor thread before each retry.
     */
    private boolean polling = true;
    /**
     * JSON text from the intent; productId, IMCode and orderId are read out of it for requests and
     * traces.
     */
    private String uriStr;
    private String comeFrom;
    /**
     * A fresh random UUID for each activity instance. It ties together every request, the cancel
     * call and the traces of one visit.
     */
    private String dialogId;
    private int productId;
    private int productLine;
    private String bizType;
    private String sbuType;
    /**
     * Parsed from bizType; stays 0 when bizType is null or not a number.
     */
    private int bizTypeCode;
    /**
     * Non-empty only while the last reply said the user is still queued, and cancelQueue sends its
     * cancel request only in that state.
     */
    private String queueTips;
    private boolean shouldLogExit;
    /**
     * One thread, so queued retries and the delayed panel hide run strictly one after another.
     */
    private ExecutorService executor;
    private String userOrderInfoList;
    private String chatFrom = "";
    /**
     * The EventId of the latest reply. It is sent with the next retry, the cancel request and the
     * fragment bundle.
     */
    private long eventId;
    private CtripMessageBox messageBox;
    private ProductInfo productInfo = null;
    private int sceneId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.cttour_robot_groupchat_activity);
            // A non-member is sent to the member login flow and this activity finishes at once, so
            // bindViews and initData never run.
            if (!CtripLoginManager.isMemberLogin()) {
                Bus.callData(this, "login/setLoginEntranceForLogin");
                Bus.asyncCallData(null, "login/jumpToMemberLoginWithBlock", null, this, false, 1);
                finish();
            } else {
                bindViews();
                initData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before initData, which puts a click listener on backButton.
     */
    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.cttour_robot_groupchat_back);
        tipsText = (TextView) findViewById(R.id.cttour_robot_groupchat_tips);
        badgeImage = (ImageView) findViewById(R.id.cttour_robot_groupchat_avatar_badge);
        avatarImage = findViewById(R.id.cttour_robot_groupchat_avatar);
        loadingPanel = (RelativeLayout) findViewById(R.id.cttour_robot_groupchat_loading_panel);
        loadingLayout = (LinearLayout) findViewById(R.id.cttour_robot_groupchat_loading_background);
        messageBox = (CtripMessageBox) findViewById(R.id.cttour_robot_groupchat_box);
    }

    private void initData() {
        dialogId = UUID.randomUUID().toString();
        groupId = getIntent().getStringExtra("gid");
        bizType = getIntent().getStringExtra("bizType");
        try {
            // For example "1115" gives 1115, while null or "abc" throws, the catch prints it and
            // the field stays 0.
            bizTypeCode = Integer.valueOf(bizType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        chatFrom = getIntent().getStringExtra("IMSdk_ChatFrom");
        // Created before either path so the retry loop can use it; hideLoadingPanel makes a new
        // one if onDestroy has cleared it.
        executor = Executors.newSingleThreadExecutor();

        // No group id means the user arrived from a product detail page and a group must first be
        // assigned by the server. Entries that carry an id skip the request and open the chat
        // directly.
        if (TextUtils.isEmpty(groupId)) {
            chatFrom = "2";
            comeFrom = "detail";
            // Only this path writes the exit trace in onDestroy.
            shouldLogExit = true;
            uriStr = getIntent().getStringExtra("uriStr");
            // In test environments, except automation packages, the raw uriStr is shown in a
            // dialog before loading.
            if(Env.isTestEnv() && !ctrip.android.basebusiness.env.Package.isAutomationPackage()){
                CommonUtils.showConfirmDialog(this, uriStr, 2, 0, 0);
            }
            productId = CommonUtils.getJsonInt(uriStr, "productId");
            // Shown before the request so that dialogText exists by the time a queued reply writes
            // its tips into it.
            showLoadingDialog();

            boolean shouldRefreshMember;
            try {
                // The key is per user id and the default is 0L, so a user with no stored time
                // counts as stale: now minus 0 is far above one hour.
                Long storageTime = (Long) TourSharedPreferencesUtil.get(this, LoginHelper.getUserId() + "_cttour_groupchat_peopletime", 0l);
                long currentTime = System.currentTimeMillis();
                // One hour is 3,600,000 ms; a time stored 90 minutes ago gives 5,400,000 >
                // 3,600,000, so shouldRefreshMember is true.
                shouldRefreshMember = (currentTime - storageTime) > 1 * 60 * 60 * 1000;
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure reading the stored time, such as a value that is not a Long, is
                // treated as stale.
                shouldRefreshMember = true;
            }
            // Only non-1115 groups whose stored time is older than an hour load with the flag off
            if (bizTypeCode == 1115 || !shouldRefreshMember) {
                loadGroup(true);
            } else {
                loadGroup(false);
            }

            Map<String, Object> map = new HashMap<>();
            // Records the raw uriStr for each detail-page entry.
            map.put("cttour_groupchat_robot", uriStr);
            TourTrackUtil.logTrace("TOUR_GROUPCHAT_ROBOT", map);
        } else {
            comeFrom = "list";
            // The "gid" path goes straight to the chat with the reply-filled fields still at their
            // defaults.
            openChatFragment();
        }
        backButton.setTag(R.id.visual_clickparam, "vac-10320673032-top-back");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void loadGroup(boolean isRefresh) {
        // The first request always sends event id 0; only retries send a server-issued id.
        requestGroupInfo(isRefresh, 0);
    }

    /**
     * Sends a getGroup request built from uriStr, dialogId, bizType, the refresh flag and eid,
     * with the other arguments fixed. The callback moves to the UI thread and either queues
     * another call after a sleep, shows a final tip, or opens the chat. Because retries call this
     * method again from the executor thread, each round trip repeats the same handling.
     */
    private void requestGroupInfo(final boolean isRefresh, long eid) {
        GroupAssignSend.obtain(uriStr, "", isRefresh, "getGroup", "", eid, dialogId, 0, "", bizType)
                .sendRequest(new BaseSend.CallBackObject() {
                    @Override
                    public void CallbackFunction(final boolean success, final Object obj) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A reply that comes after onDestroy touches nothing.
                                if (!polling) {
                                    return;
                                }
                                try {
                                    if (success) {
                                        // A null obj throws here and lands in the catch, which
                                        // shows the network error like an empty reply does.
                                        if (!TextUtils.isEmpty(obj.toString())) {
                                            // Taken from every reply, so each retry passes on the
                                            // most recent id.
                                            eventId = CommonUtils.getJsonLong(obj.toString(), "EventId");

                                            String summaryInfoJson = CommonUtils.getJsonString(obj.toString(), "SummaryInfo");
                                            SummaryInfo summaryInfo = null;
                                            if (!TextUtils.isEmpty(summaryInfoJson)) {
                                                summaryInfo = JSON.parseObject(summaryInfoJson, SummaryInfo.class);
                                            }
                                            String productJson = CommonUtils.getJsonString(obj.toString(), "ProductInfo");
                                            if(!TextUtils.isEmpty(productJson)){
                                                // Only set when present, so a later reply without
                                                // ProductInfo keeps the one parsed earlier.
                                                productInfo = JSON.parseObject(productJson, ProductInfo.class);
                                            }
                                            applySummaryInfo(summaryInfo);

                                            String outServerInfoJson = CommonUtils.getJsonString(obj.toString(), "OutServiceInfo");
                                            // A present OutServiceInfo (the literal text "null"
                                            // counts as absent) means no group was given: the user
                                            // is either queued or refused. Without it the reply
                                            // should carry GroupInfo.
                                            if (!TextUtils.isEmpty(outServerInfoJson) && !outServerInfoJson.equals("null")) {
                                                boolean isInService = CommonUtils.getJsonBoolean(outServerInfoJson, "IsInService");
                                                queueTips = CommonUtils.getJsonString(outServerInfoJson, "QueueTips");
                                                if (!TextUtils.isEmpty(queueTips) && !queueTips.equals("null")) {
                                                    dialogText.setText(queueTips);
                                                    // Still queued: ask again after a short wait
                                                    executor.execute(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                Thread.sleep(2000);
                                                                // Checked again after the sleep because the activity
                                                                // may have been destroyed meanwhile.
                                                                // executor.shutdown still lets an already queued
                                                                // task run.
                                                                if (polling)
                                                                    requestGroupInfo(isRefresh, eventId);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    // Cleared so a later cancelQueue, from the dialog or
                                                    // onDestroy, sends no cancel for a queue the server
                                                    // has already left.
                                                    queueTips = "";
                                                    if (loadingDialog != null)
                                                        loadingDialog.dismiss();
                                                    String reason = CommonUtils.getJsonString(outServerInfoJson, "Tips");
                                                    if(TextUtils.isEmpty(reason)){
                                                        // Falls back to the generic network message when the
                                                        // server gives no Tips.
                                                        reason = "网络异常，请重试！";
                                                    }
                                                    // In service, the phone dialog is shown only when
                                                    // the product has a retail phone, otherwise a plain
                                                    // tip. logUnsubscribe records 1 for in service
                                                    // and 0 for not.
                                                    if (isInService) {
                                                        if(productInfo != null){
                                                            String retailPhone = productInfo.getRetailPhone();
                                                            if(!TextUtils.isEmpty(retailPhone)){
                                                                CommonUtils.showExitDialog(CTRobotGroupActivity.this, reason, retailPhone, 1, 0l, productId);
                                                            }else{
                                                                CommonUtils.showConfirmDialog(CTRobotGroupActivity.this, reason, 0, 0, productId);
                                                            }
                                                        }else{
                                                            CommonUtils.showConfirmDialog(CTRobotGroupActivity.this, reason, 0, 0, productId);
                                                        }
                                                        CommonUtils.logUnsubscribe(uriStr, 1, "M");
                                                    } else {
                                                        CommonUtils.logUnsubscribe(uriStr, 0, "M");
                                                        CommonUtils.showConfirmDialog(CTRobotGroupActivity.this, reason, 0, 0, productId);
                                                    }
                                                }

                                            } else {
                                                String groupInfoJson = CommonUtils.getJsonString(obj.toString(), "GroupInfo");
                                                // GroupMemberInfo is a JSON array and only its first
                                                // entry is used as the joining member; when it is
                                                // missing or empty joinMemberJson stays "".
                                                String groupMembersJson = CommonUtils.getJsonString(groupInfoJson, "GroupMemberInfo");
                                                String joinMemberJson = "";
                                                if (!TextUtils.isEmpty(groupMembersJson)) {
                                                    JSONArray array = new JSONArray(groupMembersJson);
                                                    if (array != null && array.length() > 0)
                                                        joinMemberJson = array.getJSONObject(0).toString();
                                                }
                                                // Kept only to be passed on in the fragment bundle.
                                                userOrderInfoList = CommonUtils.getJsonString(obj.toString(), "UserOrderInfoList");
                                                groupOwnerUid = CommonUtils.getJsonString(joinMemberJson, "UID");
                                                groupId = CommonUtils.getJsonString(groupInfoJson, "GroupJid");
                                                String feature = CommonUtils.getJsonString(joinMemberJson, "Feature");
                                                // A missing jid or the literal text "null" counts as
                                                // failure and shows the network error instead of
                                                // opening the chat.
                                                if (!TextUtils.isEmpty(groupId) && !groupId.equals("null")) {
                                                    if (loadingDialog != null) {
                                                        loadingDialog.dismiss();
                                                    }
                                                    queueTips = "";
                                                    // Starts loading the member list as soon as the jid
                                                    // is known.
                                                    ChatGroupManager.instance().loadGroupMembers(groupId);
                                                    if ("ROBOT".equals(feature)) {
                                                        Map<String, Object> ctMap = new HashMap<>();
                                                        ctMap.put("productid", productId);
                                                        // Seconds since the epoch, not milliseconds.
                                                        ctMap.put("time", (System.currentTimeMillis() / 1000));
                                                        ctMap.put("type", "M");
                                                        ctMap.put("dialogid", dialogId);
                                                        ctMap.put("imcode", CommonUtils.getJsonInt(uriStr, "IMCode"));
                                                        ctMap.put("sbu_type", sbuType);
                                                        ctMap.put("sceneid", sceneId);
                                                        TourTrackUtil.logTrace("c_pkg_taim_loading_app", ctMap);
                                                    } else {
                                                        // A non-robot first member is marked "direct" for
                                                        // the fragment; only robot members produce the
                                                        // loading trace.
                                                        remark = "direct";
                                                    }
                                                    state = CommonUtils.getJsonInt(joinMemberJson, "Status");
                                                    avatar = CommonUtils.getJsonString(joinMemberJson, "Avatar");

                                                    // Called only after state, avatar, owner uid and
                                                    // remark are set, because openChatFragment copies
                                                    // them into the bundle at this moment.
                                                    openChatFragment();
                                                } else {
                                                    showNetworkError();
                                                }
                                            }

                                        } else {
                                            showNetworkError();
                                        }
                                    } else {
                                        showNetworkError();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showNetworkError();
                                }
                            }
                        });

                    }
                });
    }

    /**
     * Dismisses the loading dialog first so the error dialog is not stacked on top of it.
     */
    private void showNetworkError() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        CommonUtils.showConfirmDialog(this, "网络异常，请重试！", 0, 0, productId);
    }

    /**
     * A null summary leaves the earlier product line, scene and sbu type in place; these feed the
     * bundle and the traces.
     */
    private void applySummaryInfo(SummaryInfo summaryInfo){
        if(summaryInfo != null){
            productLine = summaryInfo.getProductLine();
            sceneId = summaryInfo.getScene();
            sbuType = summaryInfo.getSbuType();
        }
    }


    /**
     * Builds the queue dialog and keeps dialogText, which the reply handler writes queue tips
     * into. Leaving it by either route closes the activity and withdraws from the queue.
     */
    private void showLoadingDialog() {
        try {

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View dialogLayout = inflater.inflate(R.layout.cttour_robot_groupchat_loading_dialog_layout, null);

            loadingDialog = new Dialog(this, R.style.LoadingDialog);

            loadingDialog.addContentView(dialogLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            dialogText = (TextView) dialogLayout.findViewById(R.id.cttour_robot_groupchat_loading_dialog_tips);
            ImageView cancelImg = (ImageView) dialogLayout.findViewById(R.id.cttour_robot_groupchat_loading_dialog_img);

            cancelImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismiss, finish, then cancelQueue; onDestroy calls cancelQueue again, but
                    // the first call has already cleared queueTips, so only one cancel request is
                    // sent.
                    loadingDialog.dismiss();
                    finish();
                    cancelQueue();
                }
            });

            // Fires when the dialog is cancelled, for example by the back key, and leaves the same
            // way as the close image.
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    finish();
                    cancelQueue();
                }
            });

            // A touch outside no longer cancels the dialog, so leaving takes the close image or a
            // cancel.
            loadingDialog.setCanceledOnTouchOutside(false);

            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the chat fragment for groupId with a bundle of everything gathered so far. An empty or
     * null id closes the activity instead.
     */
    private void openChatFragment() {
        try {
            if (TextUtils.isEmpty(groupId)) {
                finish();
                return;
            }

            ChatActivity.Options options = new ChatActivity.Options();
            options.chatId = groupId;
            // The options carry the chat id, a fixed chatFrom of "back" and, set below, the
            // business type.
            options.chatFrom = "back";

            Bundle bundle = new Bundle();
            bundle.putString("gid", groupId);
            bundle.putString("bizType", bizType);
            bundle.putString("GroupOwnerUid", groupOwnerUid);
            bundle.putInt("state", state);
            bundle.putInt("ProductLine", productLine);
            bundle.putString("uriStr", uriStr);
            bundle.putString("avatar", avatar);
            bundle.putString("dialogid", dialogId);
            bundle.putString("comefrom", comeFrom);
            bundle.putString("remark", remark);
            bundle.putString("IMSdk_ChatFrom", chatFrom);
            bundle.putLong("EventID", eventId);
            bundle.putString("UserOrderInfoList", userOrderInfoList);

            // Kept in the field so onDestroy can tell that a fragment was added.
            transaction = getSupportFragmentManager().beginTransaction();
            // Only the exact text "1115" takes this branch; any other bizType, null included, gets
            // type 1105 and the robotChatFragment field, which onKeyDown consults.
            if ("1115".equals(bizType)) {
                options.bizType = 1115;
                tkChatFragment = CTGroupRobotChatFragment.newInstance(bundle, options);
                // Lets the fragment drive the header avatar, the tips line and the loading panel
                // of this activity.
                tkChatFragment.setRefreshUnread(unreadListener);
                // Allowing state loss lets the add go through even when the reply arrives after
                // the activity state was saved, where a plain commit would throw.
                transaction.add(R.id.cttour_robot_groupchat_fragment, tkChatFragment).commitAllowingStateLoss();
            } else {
                options.bizType = 1105;
                robotChatFragment = CTGroupRobotChatFragment.newInstance(bundle, options);
                robotChatFragment.setRefreshUnread(unreadListener);
                transaction.add(R.id.cttour_robot_groupchat_fragment, robotChatFragment).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the loading panel after a 500 ms delay. It runs on the same single thread as the
     * retries, so a retry that is sleeping delays the hide until it finishes.
     */
    private void hideLoadingPanel() {
        // onDestroy sets executor to null, so a hide requested after that gets a fresh thread.
        if (executor == null)
            executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingPanel.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        try {
            // A non-null transaction means openChatFragment added a fragment; each one is removed
            // in its own transaction.
            if (robotChatFragment != null && transaction != null) {
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(robotChatFragment).commitAllowingStateLoss();
                robotChatFragment = null;
            }
            if (tkChatFragment != null && transaction != null) {
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(tkChatFragment).commitAllowingStateLoss();
                tkChatFragment = null;
            }
            // From here on late replies return at once and sleeping retries send nothing.
            polling = false;
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
            // Written once, and only on the detail path, with type "s"; the flag is cleared first
            // so it cannot be logged twice.
            if (shouldLogExit) {
                shouldLogExit = false;
                Map<String, Object> ctMap = new HashMap<>();
                ctMap.put("productid", productId);
                ctMap.put("time", (System.currentTimeMillis() / 1000));
                ctMap.put("sbu_type", sbuType);
                ctMap.put("sceneid", sceneId);
                ctMap.put("dialogid", dialogId);
                ctMap.put("orderid", CommonUtils.getJsonInt(uriStr, "orderId"));
                ctMap.put("imcode", CommonUtils.getJsonInt(uriStr, "IMCode"));
                ctMap.put("type", "s");
                TourTrackUtil.logTrace("c_pkg_taim_exit_app", ctMap);
            }
            // Withdraws a still-queued request from the server when the user leaves while waiting.
            cancelQueue();
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A chatFrom of "1" hides the message box; any other value, including a null extra or the
        // "2" set on the detail path, shows it.
        if ("1".equals(chatFrom)) {
            messageBox.setVisibility(View.GONE);
        } else {
            showMessageBox();
            messageBox.setVisibility(View.VISIBLE);
        }
    }

    private void showMessageBox() {
        // Set up again on each resume before refreshing, then styled.
        messageBox.initBox(this, CtripMessageBox.MessageBoxType.Normal, "robot_groupchat", null, null);
        messageBox.refresh();
        styleMessageBox(messageBox);
    }

    private void styleMessageBox(CtripMessageBox messageBox) {
        try {
            // A grey icon, centred; any failure here is only printed.
            messageBox.setIconColor(Color.parseColor("#666666"));
            messageBox.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the cancel only while queued, and clears queueTips before sending so repeated calls
     * send one request. The reply is ignored.
     */
    private void cancelQueue() {
        if (!TextUtils.isEmpty(queueTips)) {
            queueTips = "";
            EventOperateSend.obtain(eventId, dialogId).sendRequest(new BaseSend.CallBackObject() {
                @Override
                public void CallbackFunction(boolean success, Object obj) {

                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open tool popup; otherwise robotChatFragment.back() decides
            // whether the key is consumed. The 1115 fragment is not consulted and falls through to
            // the default handling.
            if (ToolViewHelper.dismissPopup()) {
                return true;
            } else if (robotChatFragment != null) {
                return robotChatFragment.back();
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Handed to the fragment in openChatFragment; it is the only way the fragment changes this
     * activity's header.
     */
    UnreadRefreshListener unreadListener = new UnreadRefreshListener() {
        @Override
        public synchronized void loadAvatar(final int type, String url) {
            CTTourImageLoader.loadBitmap(url, new ImageLoadListener() {
                @Override
                public void onLoadingStarted(String imageUri, ImageView view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, ImageView view, Throwable error) {

                }

                @Override
                public void onLoadingComplete(String imageUri, ImageView view, Bitmap loadedImage) {
                    if (type == 2) {
                        badgeImage.setVisibility(View.VISIBLE);
                        badgeImage.setImageResource(R.drawable.cttour_robot_groupchat_badge);
                        avatarImage.setImageBitmap(loadedImage);
                    } else if (type == 1) {
                        badgeImage.setVisibility(View.GONE);
                        avatarImage.setImageBitmap(CommonUtils.toGrayscale(loadedImage));
                    } else {
                        badgeImage.setVisibility(View.VISIBLE);
                        avatarImage.setImageBitmap(loadedImage);
                        badgeImage.setImageResource(R.drawable.cttour_robot_groupchat_tkbadge);
                    }
                }
            });
        }

        @Override
        public synchronized void showTips(String tips) {
            tipsText.setVisibility(View.VISIBLE);
            tipsText.setText(tips);
        }

        // Showing takes effect at once, while hiding is delayed 500 ms through hideLoadingPanel.
        @Override
        public void setPanelVisible(boolean isVisible) {
            if(isVisible){
                loadingPanel.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
            }else{
                hideLoadingPanel();
            }
        }
    };

    /**
     * Callbacks the chat fragment makes into its host to update the avatar, the tips text and the
     * loading panel.
     */
    public interface UnreadRefreshListener {

        void loadAvatar(int type, String avatar);

        void showTips(String tips);

        void setPanelVisible(boolean isVisible);

    }

}
