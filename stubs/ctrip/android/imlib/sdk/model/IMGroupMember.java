// Stand-in for the IM SDK's group member. Role 1 is the owner, 2 an advisor, 0 a member.
package ctrip.android.imlib.sdk.model;

public class IMGroupMember {
    private final String userId;
    private final String nick;
    private final String portraitUrl;
    private final int userRole;

    public IMGroupMember(String userId, String nick, String portraitUrl, int userRole) {
        this.userId = userId;
        this.nick = nick;
        this.portraitUrl = portraitUrl;
        this.userRole = userRole;
    }

    public String getUserId() {
        return userId;
    }

    public String getNick() {
        return nick;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public int getUserRole() {
        return userRole;
    }
}
