/*
 * Plain fastjson bean for one tool bar button: its name, counters and ids, and the two targets
 * imCode and url. Each field is set from the key of the same name. The booleans and ints default
 * to false and 0 when a key is absent. An omitted needCheckBlackList therefore means no check, and
 * an omitted notifyNumber reads as 0.
 */
package ctrip.android.tour.im.model;

/**
 * A button of the group tool bar; parsed with fastjson from toolBar. A non-empty imCode opens the
 * robot chat, otherwise url opens (after the black list check when needCheckBlackList).
 */
public class ToolBarDTO {
    private String name;
    private boolean hasNewTopic;
    private int notifyNumber;
    private String imCode;
    private int businessType;
    /**
     * An int, so a missing or zero city id cannot be told apart here.
     */
    private int destCityId;
    private int viewType;
    private boolean needCheckBlackList;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The getter keeps the is prefix in front of the field's own has. fastjson still binds the key
     * hasNewTopic through setHasNewTopic.
     */
    public boolean isHasNewTopic() {
        return hasNewTopic;
    }

    public void setHasNewTopic(boolean hasNewTopic) {
        this.hasNewTopic = hasNewTopic;
    }

    public int getNotifyNumber() {
        return notifyNumber;
    }

    public void setNotifyNumber(int notifyNumber) {
        this.notifyNumber = notifyNumber;
    }

    public String getImCode() {
        return imCode;
    }

    public void setImCode(String imCode) {
        this.imCode = imCode;
    }

    public int getBusinessType() {
        return businessType;
    }

    public void setBusinessType(int businessType) {
        this.businessType = businessType;
    }

    public int getDestCityId() {
        return destCityId;
    }

    public void setDestCityId(int destCityId) {
        this.destCityId = destCityId;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public boolean isNeedCheckBlackList() {
        return needCheckBlackList;
    }

    public void setNeedCheckBlackList(boolean needCheckBlackList) {
        this.needCheckBlackList = needCheckBlackList;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
