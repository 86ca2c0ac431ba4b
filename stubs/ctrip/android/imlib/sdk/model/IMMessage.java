// Stand-in for the IM SDK's message. Parcelable (not Serializable): the content travels as a
// serialized object.
package ctrip.android.imlib.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;

public class IMMessage implements Parcelable {
    private String messageId;
    private String partnerJId;
    private String senderJId;
    private String threadId;
    private String bizType;
    private ConversationType conversationType;
    private MessageDirection messageDirection;
    private MessageSendStatus sendStatus;
    private MessageReceivedStatus receivedStatus;
    private IMMessageContent content;
    private long sentTime;
    private long receivedTime;

    public IMMessage() {
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getPartnerJId() {
        return partnerJId;
    }

    public void setPartnerJId(String partnerJId) {
        this.partnerJId = partnerJId;
    }

    public String getSenderJId() {
        return senderJId;
    }

    public void setSenderJId(String senderJId) {
        this.senderJId = senderJId;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public MessageDirection getMessageDirection() {
        return messageDirection;
    }

    public void setMessageDirection(MessageDirection messageDirection) {
        this.messageDirection = messageDirection;
    }

    public MessageSendStatus getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(MessageSendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }

    public MessageReceivedStatus getReceivedStatus() {
        return receivedStatus;
    }

    public void setReceivedStatus(MessageReceivedStatus receivedStatus) {
        this.receivedStatus = receivedStatus;
    }

    public IMMessageContent getContent() {
        return content;
    }

    public void setContent(IMMessageContent content) {
        this.content = content;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageId);
        dest.writeString(partnerJId);
        dest.writeString(senderJId);
        dest.writeString(threadId);
        dest.writeString(bizType);
        dest.writeSerializable(conversationType);
        dest.writeSerializable(messageDirection);
        dest.writeSerializable(sendStatus);
        dest.writeSerializable(receivedStatus);
        dest.writeSerializable(content);
        dest.writeLong(sentTime);
        dest.writeLong(receivedTime);
    }

    public static final Creator<IMMessage> CREATOR = new Creator<IMMessage>() {
        @Override
        public IMMessage createFromParcel(Parcel in) {
            IMMessage message = new IMMessage();
            message.messageId = in.readString();
            message.partnerJId = in.readString();
            message.senderJId = in.readString();
            message.threadId = in.readString();
            message.bizType = in.readString();
            message.conversationType = (ConversationType) in.readSerializable();
            message.messageDirection = (MessageDirection) in.readSerializable();
            message.sendStatus = (MessageSendStatus) in.readSerializable();
            message.receivedStatus = (MessageReceivedStatus) in.readSerializable();
            message.content = (IMMessageContent) in.readSerializable();
            message.sentTime = in.readLong();
            message.receivedTime = in.readLong();
            return message;
        }

        @Override
        public IMMessage[] newArray(int size) {
            return new IMMessage[size];
        }
    };
}
