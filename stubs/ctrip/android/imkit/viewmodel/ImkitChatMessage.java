// Stand-in for the IM SDK's message as shown in a chat: a copy of the message with its sender's
// profile.
package ctrip.android.imkit.viewmodel;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.user.IMUserService;

public class ImkitChatMessage extends IMMessage {

    public static class UserInfo {
        public String avatar;
        public String userName;
    }

    private UserInfo userInfo;

    public ImkitChatMessage(IMMessage message) {
        setMessageId(message.getMessageId());
        setPartnerJId(message.getPartnerJId());
        setSenderJId(message.getSenderJId());
        setThreadId(message.getThreadId());
        setBizType(message.getBizType());
        setConversationType(message.getConversationType());
        setMessageDirection(message.getMessageDirection());
        setSendStatus(message.getSendStatus());
        setReceivedStatus(message.getReceivedStatus());
        setContent(message.getContent());
        setSentTime(message.getSentTime());
        setReceivedTime(message.getReceivedTime());
        IMUserInfo user = IMSDK.getService(IMUserService.class).userInfo(message.getSenderJId());
        if (user != null) {
            userInfo = new UserInfo();
            userInfo.avatar = user.getPortraitUrl();
            userInfo.userName = user.getNick();
        }
    }

    /** Null when the sender is not known. */
    public UserInfo getUserInfo() {
        return userInfo;
    }
}
