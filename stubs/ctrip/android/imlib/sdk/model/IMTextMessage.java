// Stand-in for the IM SDK's text content (message type "0", payload {"text"}).
package ctrip.android.imlib.sdk.model;

public class IMTextMessage extends IMMessageContent {
    private final String text;

    public IMTextMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getContent() {
        return text;
    }
}
