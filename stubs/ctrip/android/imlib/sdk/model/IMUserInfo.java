// Stand-in for the IM SDK's user profile.
package ctrip.android.imlib.sdk.model;

public class IMUserInfo {
    private final String nick;
    private final String portraitUrl;
    private final int bizType;

    public IMUserInfo(String nick, String portraitUrl, int bizType) {
        this.nick = nick;
        this.portraitUrl = portraitUrl;
        this.bizType = bizType;
    }

    public String getNick() {
        return nick;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public int getBizType() {
        return bizType;
    }
}
