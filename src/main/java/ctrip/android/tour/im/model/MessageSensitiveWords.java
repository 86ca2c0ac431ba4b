package ctrip.android.tour.im.model;

/**
 * The advisor's sensitive words; parsed with fastjson from AdvisorSensitiveWordsInfo.
 * filterRoleList and sensitiveWordsList hold JSON array text: their setters take what fastjson
 * gives (a JSONArray, or the text) and keep its text, as a String setter would unwrap ["x"] to x.
 */
public class MessageSensitiveWords {
    private String filterRoleList;
    private String sensitiveWordsList;
    private String version;

    public String getFilterRoleList() {
        return filterRoleList;
    }

    public void setFilterRoleList(Object filterRoleList) {
        this.filterRoleList = filterRoleList == null ? null : filterRoleList.toString();
    }

    public String getSensitiveWordsList() {
        return sensitiveWordsList;
    }

    public void setSensitiveWordsList(Object sensitiveWordsList) {
        this.sensitiveWordsList = sensitiveWordsList == null ? null : sensitiveWordsList.toString();
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
