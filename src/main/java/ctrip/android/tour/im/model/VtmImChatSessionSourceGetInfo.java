/*
 * Plain bean describing where a single chat started: a source type, a time, departure and
 * destination names, a link, and title and content text. Text fields are held as given and stay
 * null when absent. sourceType reads 0 and the two flags read false until something sets them.
 */
package ctrip.android.tour.im.model;

/**
 * Where a single chat came from (sourceType 1 to 7); parsed with fastjson from the whole response.
 * sameCity and sameStar are set by the sender from IsSameCity and IsSameStar.
 */
public class VtmImChatSessionSourceGetInfo {
    private boolean sameCity;
    private boolean sameStar;
    /**
     * Reads 0 when the response lacks it, which falls outside the 1 to 7 range of known sources,
     * so callers can treat 0 as no source.
     */
    private int sourceType;
    /**
     * Kept as the server's text. No date parsing happens in this class.
     */
    private String time;
    private String departureName;
    private String destinationName;
    private String url;
    private String content;
    private String title;

    public boolean isSameCity() {
        return sameCity;
    }

    public void setSameCity(boolean sameCity) {
        this.sameCity = sameCity;
    }

    public boolean isSameStar() {
        return sameStar;
    }

    public void setSameStar(boolean sameStar) {
        this.sameStar = sameStar;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDepartureName() {
        return departureName;
    }

    public void setDepartureName(String departureName) {
        this.departureName = departureName;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
