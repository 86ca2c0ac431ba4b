// Stand-in for the platform's service request head: the "head" object of a request body, carrying the client id.
package ctrip.android.http;

import org.json.JSONException;
import org.json.JSONObject;

import ctrip.android.service.clientinfo.ClientID;

public class SOABodyHeadHelper {

    public static JSONObject buildRequestHead(Object extension) {
        JSONObject head = new JSONObject();
        try {
            head.put("cid", ClientID.getClientID());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return head;
    }
}
