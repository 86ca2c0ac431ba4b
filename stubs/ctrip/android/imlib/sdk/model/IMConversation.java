// Stand-in for the IM SDK's conversation: one partner (user or group) with its latest message.
// Ordered newest activity first; equal when the partner is the same.
package ctrip.android.imlib.sdk.model;

public class IMConversation implements Comparable<IMConversation> {
    private final String partnerId;
    private final String type;
    private final String title;
    private final String avatarUrl;
    private final int unReadCount;
    private final IMMessage chatMessage;
    private final IMThreadInfo messageThreadInfo;
    private final long lastActivityTime;

    public IMConversation(String partnerId, String type, String title, String avatarUrl, int unReadCount,
                          IMMessage chatMessage, IMThreadInfo messageThreadInfo, long lastActivityTime) {
        this.partnerId = partnerId;
        this.type = type;
        this.title = title;
        this.avatarUrl = avatarUrl;
        this.unReadCount = unReadCount;
        this.chatMessage = chatMessage;
        this.messageThreadInfo = messageThreadInfo;
        this.lastActivityTime = lastActivityTime;
    }

    public String getPartnerId() {
        return partnerId;
    }

    /** "chat" or "groupchat". */
    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public IMMessage getChatMessage() {
        return chatMessage;
    }

    public IMThreadInfo getMessageThreadInfo() {
        return messageThreadInfo;
    }

    public String getLastActivityTime() {
        return String.valueOf(lastActivityTime);
    }

    @Override
    public int compareTo(IMConversation other) {
        return Long.compare(other.lastActivityTime, lastActivityTime);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IMConversation && partnerId.equals(((IMConversation) o).partnerId);
    }

    @Override
    public int hashCode() {
        return partnerId.hashCode();
    }
}
