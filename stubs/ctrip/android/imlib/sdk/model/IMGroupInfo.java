// Stand-in for the IM SDK's group profile.
package ctrip.android.imlib.sdk.model;

public class IMGroupInfo {
    private final String groupName;
    private final String desc;
    private final String portraitUri;

    public IMGroupInfo(String groupName, String desc, String portraitUri) {
        this.groupName = groupName;
        this.desc = desc;
        this.portraitUri = portraitUri;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getDesc() {
        return desc;
    }

    public String getPortraitUri() {
        return portraitUri;
    }
}
