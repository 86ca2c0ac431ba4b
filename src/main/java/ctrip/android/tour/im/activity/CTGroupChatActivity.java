/*
 * Shows a group chat screen: once the member is logged in, it sets up a guide portrait, a guide
 * tip bubble and a coupon entry over a CTGroupChatFragment added to a container. initViews starts
 * two async requests. The group guide reply fills the shared guide fields (identityType, guideUid,
 * guideUrl, promoteUrl, imCode) and reveals the overlays on the UI thread. The disabled-status
 * reply sets disabled and passes it to the fragment. The click handlers read those fields, so
 * until the guide reply lands identityType is 0 and a portrait tap does nothing. The fragment
 * calls onIndexSelected to move the overlays, and the back key is routed to the fragment.
 */
package ctrip.android.tour.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import ctrip.android.bus.Bus;
import ctrip.android.imkit.BaseActivity;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.im.sender.ChatSessionSourceSender;
import ctrip.android.tour.im.sender.GroupGuideSender;
import ctrip.android.tour.im.sender.UserDisabledInfoSender;
import ctrip.android.tour.im.callback.IndexCallBack;
import ctrip.android.tour.im.fragment.CTGroupChatFragment;
import ctrip.android.tour.im.model.GroupGuide;
import ctrip.android.tour.im.utils.CommonUtils;
import ctrip.android.tour.im.utils.H5Navigator;
import ctrip.android.tour.im.utils.LoginHelper;
import ctrip.android.tour.im.utils.StringMasker;
import ctrip.android.tour.util.CommonUtil;
import ctrip.android.tour.util.TourTrackUtil;
import ctrip.android.tour.util.cache.TourSharedPreferencesUtil;
import ctrip.android.tour.util.image.CTTourImageLoader;
import ctrip.android.tour.util.image.CTTourRoundParams;
import ctrip.android.view.h5.CtripH5Manager;
import ctrip.business.login.CtripLoginManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 群聊Activity
 */
public class CTGroupChatActivity extends BaseActivity implements IndexCallBack {

    private ImageView portraitView;
    private RelativeLayout guideTipLayout;
    private TextView guideTipText;
    private TextView guideTipCloseButton;
    private RelativeLayout guideEntryLayout;
    private TextView guideAskButton;
    private CTGroupChatFragment chatFragment;
    private String groupId = "";
    private String comeFrom = "";
    private RelativeLayout couponLayout;
    private ImageView animatedImage;
    private int identityType;
    private String guideUrl;
    private String guideUid;
    private String promoteUrl;
    private String imCode;
    private IMGroupMember guideMember;
    private GroupGuide guide;
    private int bizType;
    private IMMessage chatMessage;
    private FragmentTransaction transaction;
    private boolean disabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(1912799232);
            // When the member is not logged in, the Bus login flow starts and neither the views
            // nor the fragment are set up, so chatFragment stays null.
            if (!CtripLoginManager.isMemberLogin()) {
                Bus.callData(this, "login/setLoginEntranceForLogin");
                Bus.asyncCallData(null, "login/jumpToMemberLoginWithBlock", null, this, false, 1);
            } else {
                initViews();
                initChatFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        portraitView = (ImageView) findViewById(1913061389);
        guideTipLayout = (RelativeLayout) findViewById(1913061383);
        guideTipText = (TextView) findViewById(1913061384);
        guideTipCloseButton = (TextView) findViewById(1913061385);
        guideAskButton = (TextView) findViewById(1913061390);
        guideEntryLayout = (RelativeLayout) findViewById(1913061388);
        couponLayout = (RelativeLayout) findViewById(1913061386);
        animatedImage = (ImageView) findViewById(1913061387);
        startImageAnimation();

        Intent intent = getIntent();
        // groupId comes straight from the "gid" extra and is used as is, even when null, for
        // tracking, both requests and the fragment bundle.
        groupId = intent.getStringExtra("gid");
        Map<String, String> trackInfo = new HashMap<>();
        trackInfo.put("groupid", groupId);
        TourTrackUtil.logTrace("wei_grpchat_app", trackInfo);
        // The default 1001 applies when the extra is absent, and an explicit 0 is also mapped to
        // 1001. For example, bizType=0 in the intent becomes 1001 here.
        bizType = intent.getIntExtra("bizType", 1001);
        if (bizType == 0) {
            bizType = 1001;
        }
        comeFrom = intent.getStringExtra("comefrom");
        chatMessage = intent.getParcelableExtra("chat_message_share");
        requestGroupGuide();
        requestDisabledStatus();
        portraitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A disabled user gets no action from a tap. The flag may still be false if the
                // disabled-status reply has not arrived yet.
                if (disabled) {
                    return;
                }
                // identityType 1 opens a single chat aimed at the guide, and 2 opens a guide page.
                // Any other value, including the initial 0 before the guide reply, does nothing.
                if (identityType == 1) {
                    try {
                        // The source request is issued and its callback ignores the result. The
                        // handler then pauses 500 ms before building the chat intent.
                        sendGuideMessage();
                        Thread.sleep(500);
                        JSONObject extObj = new JSONObject();
                        // When the guide reply has no imCode, a fixed default code is used
                        // instead.
                        if (TextUtils.isEmpty(imCode)) {
                            extObj.put("IMCode", "96009000B");
                        } else {
                            extObj.put("IMCode", imCode);
                        }
                        // The payload nests the guide uid. For example, imCode "X" and guideUid
                        // "u1" give {"IMCode":"X","ExtendJson":{"SpecifyUID":"u1"}}, passed as the
                        // "Uri" extra.
                        JSONObject uriObj = new JSONObject();
                        uriObj.put("SpecifyUID", guideUid);
                        extObj.put("ExtendJson", uriObj);
                        Intent intent = new Intent(CTGroupChatActivity.this, CTSingleChatActivity.class);
                        intent.putExtra("robot", "robot2");
                        intent.putExtra("Uri", extObj.toString());
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (identityType == 2) {
                    // A URL from the guide reply takes priority. Without one, an info page is
                    // built from guideUid, groupId, bizType and the member's role.
                    if (!TextUtils.isEmpty(guideUrl)) {
                        CtripH5Manager.openUrl(CTGroupChatActivity.this, guideUrl, null);
                    } else {
                        IMGroupMember member = CommonUtils.getGroupMember(groupId, guideUid);
                        // It holds the member's user role, and it stays 0 when the member is not
                        // found locally.
                        int userRole = 0;
                        if (member != null) {
                            userRole = member.getUserRole();
                        }
                        H5Navigator.openInfoWithGroup(CTGroupChatActivity.this, guideUid, groupId, bizType + "", userRole);
                    }
                }
            }
        });
        portraitView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // All three must hold: not disabled, a fragment to write into, and a guide reply
                // already received. Tracking is logged in every case, and returning true consumes
                // the long press so the click handler does not also fire.
                if (!disabled && chatFragment != null && guide != null) {
                    // guideMember is normally set when the guide reply is handled; the local
                    // lookup is retried here if it was null then.
                    if (guideMember == null) {
                        guideMember = CommonUtils.getGroupMember(groupId, guide.getGuideUid());
                    }
                    if (guideMember != null) {
                        String nickName = guideMember.getNick();
                        // An empty nickname falls back to the masked guide uid, the same text used
                        // when no member is found.
                        if (TextUtils.isEmpty(nickName)) {
                            nickName = StringMasker.maskMiddle(guide.getGuideUid());
                        }
                        chatFragment.setGuideAtEdit(nickName, guide.getGuideUid());
                    } else {
                        String nickName = StringMasker.maskMiddle(guide.getGuideUid());
                        chatFragment.setGuideAtEdit(nickName, guide.getGuideUid());
                    }
                }
                TourTrackUtil.logTrace("wei_grpchat_clickhead_app", null);
                return true;
            }
        });
        couponLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until the guide reply supplies a promote URL.
                if (!TextUtils.isEmpty(promoteUrl)) {
                    Map<String, String> trackInfo = new HashMap<>();
                    trackInfo.put("groupid", groupId);
                    TourTrackUtil.logTrace("wei_imchat_maskcoupon_click", trackInfo);
                    CtripH5Manager.openUrl(CTGroupChatActivity.this, promoteUrl, null);
                }
            }
        });
        guideTipCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is stored per user under userId + "_cttour_chat_guide".
                // requestGroupGuide reads the same key, so a closed tip stays hidden on later
                // visits.
                TourSharedPreferencesUtil.put(CTGroupChatActivity.this, LoginHelper.getUserId() + "_cttour_chat_guide", true);
                guideTipLayout.setVisibility(View.GONE);
            }
        });
    }

    private void startImageAnimation() {
        Animation animation = AnimationUtils.loadAnimation(this, 1912864768);
        // The animation is reset so it starts from its first frame.
        animation.reset();
        // 设置动画参数 动画停止在结束位置
        animation.setFillAfter(true);
        animatedImage.startAnimation(animation);
    }

    private void sendGuideMessage() {
        // The shared sender for this guide/group pair fires the request, and the callback discards
        // the outcome.
        ChatSessionSourceSender.getInstance(guideUid, groupId).requestSource(new BaseSend.CallBackObject() {
            @Override
            public void CallbackFunction(boolean isSuccess, Object object) {

            }
        });
    }

    private void initChatFragment() {
        try {
            ChatActivity.Options options = new ChatActivity.Options();
            // The chat id is the group id, and the same value is also placed in the bundle under
            // "gid".
            options.chatId = groupId;
            options.chatMessage = chatMessage;
            options.chatFrom = "back";
            options.bizType = bizType;
            Bundle bundle = new Bundle();
            bundle.putString("comefrom", comeFrom);
            bundle.putString("gid", groupId);
            // bizType travels as a String in the bundle but as an int in the options.
            bundle.putString("bizType", "" + bizType);
            // The bundle gets disabled as it is when the fragment is built. A later result from
            // requestDisabledStatus reaches the fragment through setDisabled.
            bundle.putBoolean("isDisabled", disabled);
            chatFragment = CTGroupChatFragment.newInstance(bundle, options);
            chatFragment.setMoveGuideImg(this);
            // The transaction is kept in a field because onDestroy uses its non-null value to know
            // the fragment was added. commitAllowingStateLoss lets the add go through even after
            // state is saved.
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(1913061382, chatFragment).commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestGroupGuide() {
        GroupGuideSender.getInstance(groupId).requestGroupGuide(new BaseSend.CallBackObject() {
            @Override
            public void CallbackFunction(boolean isSuccess, Object object) {
                // On failure the guide fields keep their defaults and the overlays are left as
                // they are.
                if (isSuccess) {
                    // The fields are assigned in the callback itself. Only the view changes below
                    // are posted to the UI thread.
                    guide = (GroupGuide) object;
                    guideUrl = guide.getUrl();
                    identityType = guide.getIdentityType();
                    guideUid = guide.getGuideUid();
                    promoteUrl = guide.getPromoteUrl();
                    imCode = guide.getImCode();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(promoteUrl)) {
                                Map<String, String> trackInfo = new HashMap<>();
                                trackInfo.put("groupid", groupId);
                                TourTrackUtil.logTrace("wei_imchat_maskcoupon_expose", trackInfo);
                                couponLayout.setVisibility(View.VISIBLE);
                            }
                            if (identityType > 0) {
                                guideEntryLayout.setVisibility(View.VISIBLE);
                                // The tip shows until the user closes it, which stores this flag
                                // as true.
                                boolean isShowGuide = (boolean) TourSharedPreferencesUtil.get(CTGroupChatActivity.this, LoginHelper.getUserId() + "_cttour_chat_guide", false);
                                if (isShowGuide) {
                                    guideTipLayout.setVisibility(View.GONE);
                                } else {
                                    guideTipLayout.setVisibility(View.VISIBLE);
                                }
                                // Integer math with the multiply first. For example, a 1080 px
                                // screen gives 540 px for identityType 1 and 1080*4/5 = 864 px
                                // otherwise.
                                int screenW = guideTipLayout.getContext().getResources().getDisplayMetrics().widthPixels;
                                String content;
                                ViewGroup.LayoutParams params = guideTipLayout.getLayoutParams();
                                if (identityType == 1) {
                                    content = "长按可以@领队哦";
                                    params.width = screenW / 2;
                                } else {
                                    content = "点击进入向导主页，长按可以@向导哦";
                                    params.width = screenW * 4 / 5;
                                }
                                guideAskButton.setText("长按咨询");
                                guideTipLayout.setLayoutParams(params);
                                guideTipText.setText(content);
                                // The guide member is looked up from local group data. When it is
                                // null no portrait is loaded, and the long-press handler retries
                                // the lookup.
                                guideMember = CommonUtils.getGroupMember(groupId, guideUid);
                                if (guideMember != null) {
                                    String url = guideMember.getPortraitUrl();
                                    // The portrait is drawn with a 25 dp corner radius.
                                    CTTourRoundParams roundParams = new CTTourRoundParams(CommonUtil.dp2px(CTGroupChatActivity.this, 25), 0, 0);
                                    CTTourImageLoader.displayImage4Round(url, portraitView, roundParams, 1677852779);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        try {
            // transaction is non-null only if initChatFragment reached the add, so a screen that
            // never logged in skips the removal. Both references are cleared afterwards.
            if (chatFragment != null && transaction != null) {
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(chatFragment).commitAllowingStateLoss();
                chatFragment = null;
                transaction = null;
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIndexSelected(int index) {
        // getLayoutParams has the static type ViewGroup.LayoutParams, so the overload chosen
        // copies only width and height. Margins and gravity are rebuilt below. Indexes 0–3 set the
        // bottom margins, and any other index leaves them at 0. In each case the tip sits 25 dp
        // and the coupon 80 dp above the guide entry, e.g. 140/165/220 for indexes 0 and 1.
        FrameLayout.LayoutParams guideEntry_layoutParams = new FrameLayout.LayoutParams(guideEntryLayout.getLayoutParams());
        FrameLayout.LayoutParams guideTip_layoutParams = new FrameLayout.LayoutParams(guideTipLayout.getLayoutParams());
        FrameLayout.LayoutParams coupon_layoutParams = new FrameLayout.LayoutParams(couponLayout.getLayoutParams());
        if (index == 3) {
            guideEntry_layoutParams.bottomMargin = CommonUtil.dp2px(this, 230);
            guideTip_layoutParams.bottomMargin = CommonUtil.dp2px(this, 255);
            coupon_layoutParams.bottomMargin = CommonUtil.dp2px(this, 310);

        } else if (index == 2) {
            guideEntry_layoutParams.bottomMargin = CommonUtil.dp2px(this, 310);
            guideTip_layoutParams.bottomMargin = CommonUtil.dp2px(this, 335);
            coupon_layoutParams.bottomMargin = CommonUtil.dp2px(this, 390);
        } else if (index == 0 || index == 1) {
            guideEntry_layoutParams.bottomMargin = CommonUtil.dp2px(this, 140);
            guideTip_layoutParams.bottomMargin = CommonUtil.dp2px(this, 165);
            coupon_layoutParams.bottomMargin = CommonUtil.dp2px(this, 220);
        }
        guideEntry_layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        guideEntry_layoutParams.rightMargin = CommonUtil.dp2px(this, 15);
        guideEntryLayout.setLayoutParams(guideEntry_layoutParams);

        guideTip_layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        guideTip_layoutParams.rightMargin = CommonUtil.dp2px(this, 55);
        guideTipLayout.setLayoutParams(guideTip_layoutParams);

        coupon_layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        coupon_layoutParams.rightMargin = CommonUtil.dp2px(this, 15);
        couponLayout.setLayoutParams(coupon_layoutParams);
    }

    private void requestDisabledStatus() {
        UserDisabledInfoSender.getInstance().requestDisabledInfo(new BaseSend.CallBackObject() {
            @Override
            public void CallbackFunction(boolean isSuccess, Object object) {
                if (isSuccess) {
                    // disabled is read from the "isDisabled" key of the reply's string form. The
                    // fragment gets it only if it already exists; otherwise the bundle value set
                    // in initChatFragment carries it.
                    disabled = CommonUtils.getJsonBoolean(object.toString(), "isDisabled");
                    if (chatFragment != null) {
                        chatFragment.setDisabled(disabled);
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a fragment present, its back() result is returned and super is skipped, so the
        // activity's default back handling runs only when there is no fragment.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (chatFragment != null) {
                return chatFragment.back();
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
