// Stand-in for the IM SDK's result callback: the result of an asynchronous SDK call.
package ctrip.android.imlib.sdk.callback;

public interface IMResultCallBack<T> {

    enum ErrorCode {
        SUCCESS,
        FAILED
    }

    void onResult(ErrorCode errorCode, T result, Exception exception);
}
