/*
 * Reports a message view-time update for a tour group by posting business type, destination city
 * id and view type to the view-time endpoint. obtain refills one shared instance, buildRequestJson
 * adds the SOA head and the three ints, and sendRequest posts the body. Only failures reach the
 * callback, as false with null.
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

public class ViewTimeUpdateSend extends BaseSend {

    private int businessType;
    private int destCityId;
    private int viewType;
    /**
     * Shared by all callers; each obtain overwrites all three values.
     */
    private static ViewTimeUpdateSend instance = null;

    private ViewTimeUpdateSend() {
    }

    public static ViewTimeUpdateSend obtain(int businessType, int destCityId, int viewType) {
        if (instance == null && instance == null) {
            instance = new ViewTimeUpdateSend();
        }
        instance.businessType = businessType;
        instance.destCityId = destCityId;
        instance.viewType = viewType;
        return instance;
    }

    private String buildRequestJson() {
        JSONObject body = buildBaseJSONRequest();
        try {
            JSONObject head = SOABodyHeadHelper.buildRequestHead(null);
            body.put("head", head);
            // All three values go out as plain ints, exactly as they were passed to obtain.
            body.put("BusinessType", businessType);
            body.put("DestCityId", destCityId);
            body.put("ViewType", viewType);
        } catch (JSONException e) {

        }
        return body.toString();
    }

    public void sendRequest(final CallBackObject callBack) {
        TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM, RequestUrlsEnum.IndexVtmImTourGroupUpdateMessageViewTime,
                buildRequestJson(), new TourHttpCallBack() {
                    @Override
                    public void onFailure(TourHttpFailure error) {
                        if (callBack != null) {
                            callBack.CallbackFunction(false, null);
                        }
                    }

                    // Any reply is ignored, so callers learn only of failures.
                    @Override
                    public void onResponse(String responseText) {
                    }

                });
    }
}
