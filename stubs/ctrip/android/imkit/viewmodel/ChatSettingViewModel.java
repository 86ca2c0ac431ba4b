// Stand-in for the IM SDK's member cell of the group settings page.
package ctrip.android.imkit.viewmodel;

public class ChatSettingViewModel {
    private final String userId;
    private final int bizType;
    private final int userRole;

    public ChatSettingViewModel(String userId, int bizType, int userRole) {
        this.userId = userId;
        this.bizType = bizType;
        this.userRole = userRole;
    }

    public String getUserId() {
        return userId;
    }

    public int getBizType() {
        return bizType;
    }

    public int getUserRole() {
        return userRole;
    }
}
