// Stand-in for the platform's app-wide event center: no other module listens here, so an event is logged.
package ctrip.android.basebusiness.eventbus;

import android.util.Log;

public class CtripEventCenter {

    private static final CtripEventCenter instance = new CtripEventCenter();

    public static CtripEventCenter getInstance() {
        return instance;
    }

    public void sendMessage(String eventName, Object payload) {
        Log.i("CtripEventCenter", eventName + " " + payload);
    }
}
