// Stand-in for the IM SDK's single chat screen: the shared chat screen titled with the partner's
// nick, with extra buttons in the input panel.
package ctrip.android.imkit.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;

import ctrip.android.imkit.extend.ChatExtendViewListener;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.user.IMUserService;

public class SingleChatFragment extends BaseChatFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IMUserInfo user = IMSDK.getService(IMUserService.class).userInfo(chatId);
        tvTitle.setText(user == null ? "" : user.getNick());
    }

    @Override
    public ConversationType generateConversationType() {
        return ConversationType.CHAT;
    }

    public void addExtendButton(ChatExtendViewListener listener, Bitmap icon, String title) {
        chatMessageInputBar.addPanelItem(icon, title, listener::onClick);
    }
}
