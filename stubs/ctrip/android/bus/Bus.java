// Stand-in for the platform's module bus: a registry of BusObjects keyed by the part of a path before '/';
// a call goes to the object registered for its key, and a path nobody registered gives null.
package ctrip.android.bus;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Bus {

    private static final Map<String, BusObject> objects = new HashMap<>();

    public static synchronized void register(BusObject object) {
        objects.put(object.objectKey, object);
    }

    private static synchronized BusObject find(String path) {
        int slash = path.indexOf('/');
        return objects.get(slash < 0 ? path : path.substring(0, slash));
    }

    public static Object callData(Context context, String path, Object... args) {
        BusObject object = find(path);
        return object == null ? null : object.doDataJob(context, path, args);
    }

    public static void asyncCallData(Context context, String path, BusObject.AsyncCallResultListener listener, Object... args) {
        BusObject object = find(path);
        if (object != null) object.doAsyncDataJob(context, path, listener, args);
    }
}
