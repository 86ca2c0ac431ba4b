// Stand-in for the IM SDK's message builder: outgoing, unsent messages.
package ctrip.android.imlib.sdk.msg;

import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMMessage;

public class MessageBuilder {

    public static IMMessage creatCardMessageWithImageUrl(ConversationType type, String partnerId, String title, String desc, String imageUrl, String clickUrl) {
        IMCardMessage card = new IMCardMessage();
        card.setTitle(title);
        card.setContent(desc);
        card.setImageUrl(imageUrl);
        card.setClickUrl(clickUrl);

        IMMessage message = new IMMessage();
        message.setPartnerJId(partnerId);
        message.setConversationType(type);
        message.setMessageDirection(MessageDirection.SEND);
        message.setSendStatus(MessageSendStatus.SENDING);
        message.setReceivedStatus(MessageReceivedStatus.READ);
        message.setContent(card);
        return message;
    }
}
