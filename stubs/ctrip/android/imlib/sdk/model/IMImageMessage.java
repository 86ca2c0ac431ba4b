// Stand-in for the IM SDK's image content (message type "1", payload {"url", "thumbUrl"}).
package ctrip.android.imlib.sdk.model;

public class IMImageMessage extends IMMessageContent {
    private final String imageUrl;
    private final String thumbUrl;

    public IMImageMessage(String imageUrl, String thumbUrl) {
        this.imageUrl = imageUrl;
        this.thumbUrl = thumbUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }
}
