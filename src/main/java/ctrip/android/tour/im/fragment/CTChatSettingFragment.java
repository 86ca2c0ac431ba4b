/*
 * Extends the group-chat settings screen with a share card, a quit-group flow and routing for taps
 * on members. onCreateView keeps the inflater and container so that onActivityCreated can inflate
 * the extra card into the parent's group_setting_card, then read the group id from the arguments
 * and cache the group info that the card's click handler uses. Quitting asks for confirmation and
 * calls ExitGroupSender. On success it deletes the local conversation, broadcasts "quitGroupChat"
 * and finishes the activity with result 1002. Member taps come either from memberAvatarClick or
 * from a ChooseGroupMemberEvent tagged for this screen, and open an advisor page for role 2 or a
 * profile page otherwise.
 */
package ctrip.android.tour.im.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import ctrip.android.basebusiness.eventbus.CtripEventCenter;
import ctrip.android.imkit.fragment.GroupChatSettingFragment;
import ctrip.android.imkit.viewmodel.ChatSettingViewModel;
import ctrip.android.imkit.viewmodel.events.ChooseGroupMemberEvent;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMGroupInfo;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.user.IMUserService;
import ctrip.android.tour.business.config.TourConfig;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.im.sender.AdvisorSummarySend;
import ctrip.android.tour.im.sender.ExitGroupSender;
import ctrip.android.tour.im.ui.LatestActivity;
import ctrip.android.tour.im.utils.H5Navigator;
import ctrip.android.tour.im.utils.LoginHelper;
import ctrip.android.view.h5.CtripH5Manager;

import org.greenrobot.eventbus.Subscribe;

public class CTChatSettingFragment extends GroupChatSettingFragment {

    private View groupSettingView;
    /**
     * Kept together with the container so that initSettingCard, which runs later in
     * onActivityCreated, can inflate the card with the same inflater and parent.
     */
    private LayoutInflater inflater;
    private ViewGroup container;
    /**
     * Read from the "group_id" argument that newInstance sets; used by the share link, the owner
     * check, the quit request and the member profile links.
     */
    private String groupId;
    /**
     * Taken once in onActivityCreated; while it is null, tapping the share card does nothing.
     */
    private IMGroupInfo groupInfo;

    /**
     * Stores the target id under "group_id" for onActivityCreated to read back; a fragment built
     * without these arguments gets null from getArguments() there.
     */
    public static GroupChatSettingFragment newInstance(String targetId) {
        Bundle args = new Bundle();
        args.putString("group_id", targetId);
        GroupChatSettingFragment fragment = new CTChatSettingFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Saved because onActivityCreated does not receive the inflater that initSettingCard
        // needs.
        this.inflater = inflater;
        this.container = container;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The card is built before groupId and groupInfo are set, which works because both are
        // read only when the card is tapped, not while it is built.
        initSettingCard();
        groupId = getArguments().getString("group_id");
        groupInfo = IMSDK.getService(IMGroupService.class).groupInfoById(groupId);
    }

    private void initSettingCard(){
        // Shows the parent's card container, then attaches the inflated layout at full width and
        // wrap-content height; attachToRoot is false so that addView attaches it with these
        // params.
        group_setting_card.setVisibility(View.VISIBLE);
        groupSettingView = inflater.inflate(1912799254, container, false);
        group_setting_card.addView(groupSettingView,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout)group_setting_card.findViewById(1913061491)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without cached group info the tap is ignored.
                if(null != groupInfo) {
                    String textTitle = groupInfo.getGroupName();
                    String textDesc = groupInfo.getDesc();
                    String urlAvatar = groupInfo.getPortraitUri();
                    // The path is appended to the environment base with no separator, so for
                    // groupId 123 the link ends in vacations/vtm/joinGroup?gid=123 directly after
                    // whatever the base ends with.
                    String clickUrl = TourConfig.getInstance().GetEnvH5URL() + "vacations/vtm/joinGroup?gid=" + groupId;
                    System.out.println("clickUrl----------->" + clickUrl);
                    try {
                        // LatestActivity gets the group's title, description, avatar, join link
                        // and id, tagged with type "groupname"; any exception while starting it is
                        // printed and swallowed.
                        Intent intent = new Intent(getActivity(), LatestActivity.class);
                        intent.putExtra("type", "groupname");

                        intent.putExtra("textTitle", textTitle);
                        intent.putExtra("textDesc", textDesc);
                        intent.putExtra("urlAvatar", urlAvatar);
                        intent.putExtra("clickUrl", clickUrl);
                        intent.putExtra("idname", groupId);

                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }



    //退出按钮
    public void back() {
        // Must be called only while the fragment is attached, since the activity is used without a
        // null check.
        getActivity().finish();
    }

    //退出群聊
    public void exitGroup(final View view) {
        if (getActivity() != null) {
            // Owners cannot quit: they get a toast instead of the confirmation dialog.
            if(isGroupOwner()) {
                Toast.makeText(getActivity(), 1678245935, Toast.LENGTH_SHORT).show();
            } else {
                // The negative button has no listener, so it only dismisses the dialog; only the
                // positive button sends the quit request.
                new AlertDialog.Builder(getActivity())
                        .setMessage(getResources().getString(1678245907))
                        .setNegativeButton(getResources().getString(1678245905), null)
                        .setPositiveButton(getResources().getString(1678245903), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ExitGroupSender.getInstance(groupId).requestExitGroup(new BaseSend.CallBackObject() {
                                    @Override
                                    public void CallbackFunction(final boolean result, final Object obj) {
                                        // Toasts go through showToast, which posts to the view's
                                        // queue, so this callback may run on any thread.
                                        if (result) {
                                            IMSDK.getService(IMConversationService.class).deleteLocalConversation(groupId, true);
                                            CtripEventCenter.getInstance().sendMessage("quitGroupChat", null);
                                            showToast(view, "您已退出群聊");
                                            // The null check covers a detach while the request was
                                            // pending; result 1002 is set only after a successful
                                            // quit, which lets the starting screen tell this
                                            // outcome apart.
                                            if (getActivity() != null) {
                                                getActivity().setResult(1002);
                                                getActivity().finish();
                                            }
                                        } else if (obj != null) {
                                            // When the failure carries an object, its toString()
                                            // text is shown as is.
                                            showToast(view, obj.toString());
                                        } else {
                                            // A failure without a message shows the sender's
                                            // failure text.
                                            showToast(view, "退群失败");
                                        }
                                    }
                                });
                            }
                        }).show();
            }
        }
    }

    /**
     * True only when the current user's membership record exists and has role 1; a missing record
     * counts as not owner, so that user still sees the quit dialog.
     */
    private boolean isGroupOwner(){
        IMGroupMember member = IMSDK.getService(IMGroupService.class).groupMember(LoginHelper.getUserId(), groupId);
        if(member != null && member.getUserRole() == 1){
            return true;
        }
        return false;
    }

    private void showToast(View view, final String msg){
        // Posting runs the toast on the UI thread; the activity is checked again at run time
        // because the fragment may have detached in the meantime.
        view.post(new Runnable() {
            @Override
            public void run() {
                if(getActivity() != null) {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    //群成员点击
    public void memberAvatarClick(ChatSettingViewModel groupMember) {
        // Null view models are ignored; otherwise the id, biz type and role are passed on
        // unchanged.
        if(groupMember != null) {
            handleMemberClick(groupMember.getUserId(), groupMember.getBizType(), groupMember.getUserRole());
        }

    }

    //顾问
    private void handleMemberClick(final String groupUserId, final int groupBizType, final int groupUserRole){
        // Role 2 members trigger an advisor summary request first. A non-null result is opened as
        // an H5 URL on the UI thread, and a null result falls back to the regular profile page.
        // Other roles go straight to the profile.
        if(groupUserRole == 2){
            AdvisorSummarySend.obtain(groupUserId)
                    .sendRequest(new BaseSend.CallBackObject() {
                        @Override
                        public void CallbackFunction(boolean result, Object obj) {
                            // Nothing happens if the fragment detached before the response
                            // arrived.
                            if (getActivity() != null) {
                                if (obj != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CtripH5Manager.openUrl(getActivity(), obj.toString(), null);
                                        }
                                    });
                                } else {
                                    openMemberDetail(groupUserId, groupBizType, groupUserRole);
                                }
                            }
                        }
                    });
        }else{
            openMemberDetail(groupUserId, groupBizType, groupUserRole);
        }
    }

    private void openMemberDetail(final String groupUserId, final int groupBizType, final int groupUserRole){
        // Empty or null ids open nothing. The current user's own id, compared ignoring case, opens
        // their own info page; any other id opens that member's page for this group, with the biz
        // type passed as a string.
        if (!TextUtils.isEmpty(groupUserId)) {
            if (groupUserId.equalsIgnoreCase(LoginHelper.getUserId())) {
                H5Navigator.openMyInfo(getActivity(), groupUserRole);
            } else {
                H5Navigator.openInfoWithGroup(getActivity(), groupUserId, groupId, "" + groupBizType, groupUserRole);
            }
        }
    }

    @Subscribe
    public void onEvent(ChooseGroupMemberEvent event){
        // Only events tagged for this settings screen are handled, so member picks made for other
        // requesters are ignored.
        if(TextUtils.equals(event.requestId, "tag_for_group_setting")){
            IMGroupMember groupMember = event.member;
            if(groupMember != null){
                IMUserInfo userInfo = IMSDK.getService(IMUserService.class).userInfo(groupMember.getUserId());
                // Biz type falls back to 2 when IMUserService returns no info for the user.
                int bizType = (userInfo != null) ? userInfo.getBizType() : 2;
                handleMemberClick(groupMember.getUserId(), bizType, groupMember.getUserRole());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering after the parent's teardown stops onEvent from receiving
        // ChooseGroupMemberEvent.
        EventBusManager.unregister(this);
    }
}
