/*
 * A message content type that carries one text string through its getter and setter.
 */
package ctrip.android.tour.im.viewmodel;

import ctrip.android.imlib.sdk.model.IMMessageContent;

/**
 * 本地系统提示的消息内容，只在会话中展示，不发送
 */
public class CTSystemChatExtendMessage extends IMMessageContent {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
