// Stand-in for the IM SDK's entry point: hands out its services.
package ctrip.android.imlib.sdk;

import java.util.HashMap;
import java.util.Map;

import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.msg.IMChatService;
import ctrip.android.imlib.sdk.user.IMUserService;

public class IMSDK {
    private static final Map<Class<?>, Object> services = new HashMap<>();

    static {
        services.put(IMChatService.class, new IMChatService());
        services.put(IMConversationService.class, new IMConversationService());
        services.put(IMGroupService.class, new IMGroupService());
        services.put(IMUserService.class, new IMUserService());
    }

    public static <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass));
    }
}
