// Stand-in for the IM SDK's event of a tapped system message.
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imkit.viewmodel.ImkitChatMessage;

public class SystemCustomMessageClickEvent {
    public ImkitChatMessage message;

    public SystemCustomMessageClickEvent(ImkitChatMessage message) {
        this.message = message;
    }
}
