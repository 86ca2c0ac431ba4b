// Stand-in for the IM SDK's event bus helper: the default greenrobot EventBus.
package ctrip.android.imlib.sdk.manager;

import org.greenrobot.eventbus.EventBus;

import ctrip.android.imlib.sdk.utils.ThreadUtils;

public class EventBusManager {

    public static void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber))
            EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber))
            EventBus.getDefault().unregister(subscriber);
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    public static void postOnUiThread(final Object event) {
        ThreadUtils.runOnUiThread(() -> post(event));
    }
}
