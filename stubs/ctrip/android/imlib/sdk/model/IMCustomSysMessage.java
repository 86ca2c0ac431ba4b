// Stand-in for the IM SDK's system custom content (message type "1007"): a JSON payload with
// "title" and "action", shown as a notice line.
package ctrip.android.imlib.sdk.model;

import com.alibaba.fastjson.JSON;

public class IMCustomSysMessage extends IMMessageContent {
    private final String content;

    public IMCustomSysMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public String getAction() {
        return JSON.parseObject(content).getString("action");
    }
}
