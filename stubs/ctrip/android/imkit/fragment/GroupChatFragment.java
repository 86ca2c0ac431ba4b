// Stand-in for the IM SDK's group chat screen: the shared chat screen titled with the group name
// and its description as notice, with the extend guide and tool areas above the input bar and a
// member chooser on "@". Registered on the event bus while it exists; LoadGroupInfoEvent shows
// the group again.
package ctrip.android.imkit.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ctrip.android.imkit.contract.OnChooseCallback;
import ctrip.android.imkit.viewmodel.events.LoadGroupInfoEvent;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMGroupInfo;

public class GroupChatFragment extends BaseChatFragment {
    protected LinearLayout chat_extend_guide;
    protected LinearLayout chat_extend_toolview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusManager.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
        chat_extend_guide = new LinearLayout(root.getContext());
        chat_extend_guide.setOrientation(LinearLayout.VERTICAL);
        chat_extend_guide.setVisibility(View.GONE);
        chat_extend_toolview = new LinearLayout(root.getContext());
        chat_extend_toolview.setVisibility(View.GONE);
        int index = root.indexOfChild(chatMessageInputBar);
        root.addView(chat_extend_toolview, index);
        root.addView(chat_extend_guide, index);
        chat_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 1 && s.charAt(start) == '@')
                    chooseMember(chatMessageInputBar);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showGroupInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusManager.unregister(this);
    }

    @Override
    public ConversationType generateConversationType() {
        return ConversationType.GROUP_CHAT;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoadGroupInfoEvent event) {
        showGroupInfo();
    }

    /** "@" was typed: the callback gets the chosen member. True when the choice is handled. */
    public boolean chooseMember(OnChooseCallback callback) {
        showMembers(getActivity(), chatId, callback);
        return true;
    }

    /** A list of the group's members; a pick gives the callback "nick " and the member's id. */
    static void showMembers(final Activity activity, String groupId, final OnChooseCallback callback) {
        IMSDK.getService(IMGroupService.class).fetchGroupActiveMembers(groupId, 1000, (errorCode, members, exception) -> {
            if (activity == null || activity.isFinishing())
                return;
            String[] names = new String[members.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = members.get(i).getNick();
            new AlertDialog.Builder(activity)
                    .setItems(names, (dialog, which) -> callback.chooseSuccess(names[which] + " ", members.get(which).getUserId()))
                    .show();
        });
    }

    private void showGroupInfo() {
        IMGroupInfo group = IMSDK.getService(IMGroupService.class).groupInfoById(chatId);
        tvTitle.setText(group == null ? "" : group.getGroupName());
        ((TextView) vsChatNotice).setText(group == null ? "" : group.getDesc());
        vsChatNotice.setVisibility(group == null || TextUtils.isEmpty(group.getDesc()) ? View.GONE : View.VISIBLE);
    }
}
