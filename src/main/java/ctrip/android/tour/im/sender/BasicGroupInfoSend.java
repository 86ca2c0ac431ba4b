/*
 * Requests basic information on a group, identified by group jid and IM code, through one shared
 * instance. obtain sets the three fields. buildRequestJson puts them on the base request built for
 * requestKey. sendRequest posts the body and passes the response's Data string on when
 * ResponseStatus.Ack is Success.
 */
package ctrip.android.tour.im.sender;

import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;
import ctrip.android.tour.im.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicGroupInfoSend extends BaseSend {

    private String groupJid;
    private String imCode;
    private String requestKey;
    /**
     * Shared by all callers; every obtain overwrites all three fields.
     */
    private static BasicGroupInfoSend instance = null;

    private BasicGroupInfoSend() {
    }

    public static BasicGroupInfoSend obtain(String groupJid, String imCode, String requestKey) {
        if (instance == null) {
            instance = new BasicGroupInfoSend();
        }
        instance.groupJid = groupJid;
        instance.imCode = imCode;
        instance.requestKey = requestKey;
        return instance;
    }

    private String buildRequestJson() {
        // No head block is added here, only the base fields plus GroupJid and IMCode.
        JSONObject body = buildBaseJSONRequest(requestKey);
        try {
            body.put("GroupJid", groupJid);
            body.put("IMCode", imCode);
        } catch (JSONException e) {

        }
        return body.toString();
    }

    public void sendRequest(final CallBackObject callBack) {
        TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM, RequestUrlsEnum.IndexGetBasicGroupInfo,
                buildRequestJson(), new TourHttpCallBack() {
                    @Override
                    public void onFailure(TourHttpFailure error) {
                        if (callBack != null) {
                            callBack.CallbackFunction(false, null);
                        }
                    }

                    @Override
                    public void onResponse(String responseText) {
                        try {
                            // Ack is read from the ResponseStatus text. Only an exact,
                            // case-sensitive Success calls back, with true and the Data text. Any
                            // other Ack makes no callback call, while an exception reports false
                            // with null.
                            String ResponseStatus = CommonUtils.getJsonString(responseText, "ResponseStatus");
                            String Ack = CommonUtils.getJsonString(ResponseStatus, "Ack");
                            if ("Success".equals(Ack)) {
                                String Data = CommonUtils.getJsonString(responseText, "Data");
                                if (callBack != null) {
                                    callBack.CallbackFunction(true, Data);
                                }
                            }
                        } catch (Exception e) {
                            if (callBack != null) {
                                callBack.CallbackFunction(false, null);
                            }
                            e.printStackTrace();
                        }
                    }

                });
    }
}
