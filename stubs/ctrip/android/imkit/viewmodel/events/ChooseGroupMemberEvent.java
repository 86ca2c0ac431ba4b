// Stand-in for the IM SDK's event of a member chosen in a member chooser; requestId tells who asked.
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.model.IMGroupMember;

public class ChooseGroupMemberEvent {
    public String requestId;
    public IMGroupMember member;

    public ChooseGroupMemberEvent(String requestId, IMGroupMember member) {
        this.requestId = requestId;
        this.member = member;
    }
}
