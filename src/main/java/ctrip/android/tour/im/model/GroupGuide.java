package ctrip.android.tour.im.model;

/**
 * The group's guide: parsed with fastjson from the whole group guide response.
 * identityType 1 is a tour leader (long press @), 2 a guide whose page url opens.
 */
public class GroupGuide {
    private String url;
    private int identityType;
    private String guideUid;
    private String promoteUrl;
    private String imCode;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getIdentityType() {
        return identityType;
    }

    public void setIdentityType(int identityType) {
        this.identityType = identityType;
    }

    public String getGuideUid() {
        return guideUid;
    }

    public void setGuideUid(String guideUid) {
        this.guideUid = guideUid;
    }

    public String getPromoteUrl() {
        return promoteUrl;
    }

    public void setPromoteUrl(String promoteUrl) {
        this.promoteUrl = promoteUrl;
    }

    public String getImCode() {
        return imCode;
    }

    public void setImCode(String imCode) {
        this.imCode = imCode;
    }
}
