// Stand-in for the platform's bus module object: handles the bus paths that start with its key ("key/...").
package ctrip.android.bus;

import android.content.Context;

public abstract class BusObject {

    public interface AsyncCallResultListener {
        void asyncCallResult(String resultCode, Object... data);
    }

    final String objectKey;

    public BusObject(String objectKey) {
        this.objectKey = objectKey;
    }

    public abstract Object doDataJob(Context context, String path, Object... args);

    public abstract Object doURLJob(Context context, String path);

    public abstract void doAsyncDataJob(Context context, String path, AsyncCallResultListener callBackListener, Object... args);

    public abstract void doAsyncURLJob(Context context, String path, AsyncCallResultListener callBackListener);
}
