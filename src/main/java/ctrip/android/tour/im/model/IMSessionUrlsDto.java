/*
 * Plain bean holding four page addresses for a single chat: invite comment, comment, and the two
 * avatar click targets. fastjson sets each one through its setter by key name. A key absent from
 * the response leaves that field null, so readers must check each address before opening it.
 */
package ctrip.android.tour.im.model;

/**
 * The pages of a single chat session; parsed with fastjson from urls or IMSessionUrlInfo.
 */
public class IMSessionUrlsDto {
    private String inviteCommentUrl;
    private String commentUrl;
    private String oppositeAvatarClickUrl;
    private String myAvatarClickUrl;

    public String getInviteCommentUrl() {
        return inviteCommentUrl;
    }

    public void setInviteCommentUrl(String inviteCommentUrl) {
        this.inviteCommentUrl = inviteCommentUrl;
    }

    public String getCommentUrl() {
        return commentUrl;
    }

    public void setCommentUrl(String commentUrl) {
        this.commentUrl = commentUrl;
    }

    public String getOppositeAvatarClickUrl() {
        return oppositeAvatarClickUrl;
    }

    public void setOppositeAvatarClickUrl(String oppositeAvatarClickUrl) {
        this.oppositeAvatarClickUrl = oppositeAvatarClickUrl;
    }

    public String getMyAvatarClickUrl() {
        return myAvatarClickUrl;
    }

    public void setMyAvatarClickUrl(String myAvatarClickUrl) {
        this.myAvatarClickUrl = myAvatarClickUrl;
    }
}
