// Stand-in for the IM SDK's message thread: the links are kept with it, the id and subject are
// read back.
package ctrip.android.imlib.sdk.model;

public class IMThreadInfo {
    private String threadId;
    private String subject;
    private String extend;
    private String nativeLink;
    private String h5Link;
    private String hybridLink;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public void setNativeLink(String nativeLink) {
        this.nativeLink = nativeLink;
    }

    public void setH5Link(String h5Link) {
        this.h5Link = h5Link;
    }

    public void setHybridLink(String hybridLink) {
        this.hybridLink = hybridLink;
    }
}
