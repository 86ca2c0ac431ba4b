// Stand-in for the IM SDK's registry of the module's message holders: by content class and, for
// custom contents, by the payload's "action". The last registration wins.
package ctrip.android.imkit.widget.chat;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import ctrip.android.imkit.extend.ChatExtendHolderFactory;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;

public class ChatMessageHolderFactory {
    private static final Map<String, ChatExtendHolderFactory> byAction = new HashMap<>();
    private static final Map<Class<?>, ChatExtendHolderFactory> byClass = new HashMap<>();

    public static void registerCustomMessage(String code, Class<? extends IMMessageContent> contentClass, ChatExtendHolderFactory factory) {
        byAction.put(contentClass.getName() + "#" + code, factory);
    }

    public static void registerMessageType(Class<? extends IMMessageContent> contentClass, ChatExtendHolderFactory factory) {
        byClass.put(contentClass, factory);
    }

    /** The factory registered for this content, or null. */
    static ChatExtendHolderFactory factoryFor(IMMessageContent content) {
        if (content == null)
            return null;
        String action = null;
        if (content instanceof IMCustomMessage)
            action = JSON.parseObject(((IMCustomMessage) content).getContent()).getString("action");
        else if (content instanceof IMCustomSysMessage)
            action = ((IMCustomSysMessage) content).getAction();
        ChatExtendHolderFactory factory = byAction.get(content.getClass().getName() + "#" + action);
        return factory != null ? factory : byClass.get(content.getClass());
    }
}
