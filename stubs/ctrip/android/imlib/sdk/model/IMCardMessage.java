// Stand-in for the IM SDK's card content (message type "2", payload {"title", "content",
// "imageUrl", "clickUrl"}).
package ctrip.android.imlib.sdk.model;

public class IMCardMessage extends IMMessageContent {
    private String title;
    private String content;
    private String imageUrl;
    private String clickUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }
}
