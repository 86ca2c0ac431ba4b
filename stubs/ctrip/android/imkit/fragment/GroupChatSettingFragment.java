// Stand-in for the IM SDK's group settings screen, built in code: title bar (back), the first
// members (a tap calls memberAvatarClick), an entry listing all members (a pick posts
// ChooseGroupMemberEvent "tag_for_group_setting"), a hidden card container for the module, and
// the exit entry (exitGroup). The group id is the "group_id" argument. Registered on the event
// bus while it exists.
package ctrip.android.imkit.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import ctrip.android.imkit.viewmodel.ChatSettingViewModel;
import ctrip.android.imkit.viewmodel.events.ChooseGroupMemberEvent;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMGroupInfo;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.user.IMUserService;

public class GroupChatSettingFragment extends BaseFragment {
    private static final int SHOWN_MEMBERS = 10;

    protected LinearLayout group_setting_card;

    private String groupId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId = getArguments().getString("group_id");
        EventBusManager.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);

        LinearLayout titleBar = new LinearLayout(context);
        TextView backView = row(context, "<");
        backView.setOnClickListener(v -> back());
        IMGroupInfo group = IMSDK.getService(IMGroupService.class).groupInfoById(groupId);
        titleBar.addView(backView);
        titleBar.addView(row(context, group == null ? "" : group.getGroupName()));
        page.addView(titleBar);

        List<IMGroupMember> members = CTChatMessageDbStore.instance().members(groupId);
        for (final IMGroupMember member : members.subList(0, Math.min(SHOWN_MEMBERS, members.size()))) {
            TextView memberView = row(context, member.getNick() == null ? member.getUserId() : member.getNick());
            memberView.setOnClickListener(v -> {
                IMUserInfo user = IMSDK.getService(IMUserService.class).userInfo(member.getUserId());
                memberAvatarClick(new ChatSettingViewModel(member.getUserId(), user == null ? 0 : user.getBizType(), member.getUserRole()));
            });
            page.addView(memberView);
        }
        TextView allMembers = row(context, "All members (" + members.size() + ")");
        allMembers.setOnClickListener(v -> GroupChatFragment.showMembers(getActivity(), groupId, (name, id) ->
                EventBusManager.post(new ChooseGroupMemberEvent("tag_for_group_setting", IMSDK.getService(IMGroupService.class).groupMember(id, groupId)))));
        page.addView(allMembers);

        group_setting_card = new LinearLayout(context);
        group_setting_card.setOrientation(LinearLayout.VERTICAL);
        group_setting_card.setVisibility(View.GONE);
        page.addView(group_setting_card);

        Button exit = new Button(context);
        exit.setText("Exit group");
        exit.setOnClickListener(this::exitGroup);
        page.addView(exit);

        ScrollView root = new ScrollView(context);
        root.addView(page);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusManager.unregister(this);
    }

    public void back() {
        getActivity().finish();
    }

    /** Leaves the group here: its conversation and messages are deleted and the screen closes. */
    public void exitGroup(View view) {
        IMSDK.getService(IMConversationService.class).deleteLocalConversation(groupId, true);
        getActivity().finish();
    }

    public void memberAvatarClick(ChatSettingViewModel member) {
    }

    private static TextView row(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setPadding(32, 24, 32, 24);
        return view;
    }
}
