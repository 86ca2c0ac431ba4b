package ctrip.android.tour.business.sender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the service senders: the callback type they report through and the base request body.
 */
public class BaseSend {

    public interface CallBackObject {
        void CallbackFunction(boolean status, Object obj);
    }

    protected JSONObject buildBaseJSONRequest() {
        return new JSONObject();
    }

    /**
     * The base request keyed by the caller's request key (the chat's dialog id), sent as "requestKey".
     */
    protected JSONObject buildBaseJSONRequest(String requestKey) {
        JSONObject object = new JSONObject();
        try {
            object.put("requestKey", requestKey);
        } catch (JSONException e) {
        }
        return object;
    }
}
