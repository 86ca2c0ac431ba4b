/*
 * Posts an operation on one event id to the event-operate endpoint, through a single shared
 * instance that obtain refills. The body carries the head, the event id, operateType 5, an empty
 * remark and a fixed eID. Only failures reach the callback, as false with null.
 */
package ctrip.android.tour.im.sender;

import ctrip.android.http.SOABodyHeadHelper;
import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;

import org.json.JSONException;
import org.json.JSONObject;

public class EventOperateSend extends BaseSend {

    private long eventId;
    /**
     * Shared by all callers; each obtain replaces eventId.
     */
    private static EventOperateSend instance = null;

    private EventOperateSend() {
    }

    public static EventOperateSend obtain(long eventId, String orderId) {
        if (instance == null) {
            instance = new EventOperateSend();
        }
        instance.eventId = eventId;
        return instance;
    }

    private String buildRequestJson() {
        JSONObject body = buildBaseJSONRequest();
        try {
            JSONObject head = SOABodyHeadHelper.buildRequestHead(null);
            body.put("head", head);
            // eventId goes out as a number under the key eventID, with a lowercase leading e.
            body.put("eventID", eventId);
            body.put("operateType", 5);
            body.put("remark", "");
            body.put("eID", "ctripandroid");
        } catch (JSONException e) {

        }
        return body.toString();
    }

    public void sendRequest(final CallBackObject callBack) {
        TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM, RequestUrlsEnum.IndexEventOperateSend,
                buildRequestJson(),new TourHttpCallBack() {
            @Override
            public void onFailure(TourHttpFailure error) {
                if (callBack != null) {
                    callBack.CallbackFunction(false, null);
                }
            }

            // A reply, whatever its content, is not passed to the callback.
            @Override
            public void onResponse(String responseText) {
            }

        });
    }
}
