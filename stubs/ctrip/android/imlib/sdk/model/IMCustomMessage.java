// Stand-in for the IM SDK's custom content (message type "7"): a JSON payload with an "action".
package ctrip.android.imlib.sdk.model;

public class IMCustomMessage extends IMMessageContent {
    private final String content;

    public IMCustomMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
