/*
 * Builds and posts a request for advisor events tied to an order, using one shared instance.
 * obtain parses the order JSON into fields, with each field falling back to -1 or an empty string,
 * and stores the query options. setGuideUid can then add a guide id. sendRequest builds the body
 * from those fields, picks the endpoint by queryType, posts it, and keeps the request handle so
 * cancelRequest can cancel it on a background thread. Every caller shares the one instance, so the
 * fields hold whatever the latest obtain and setGuideUid wrote.
 */
package ctrip.android.tour.im.sender;

import android.text.TextUtils;

import ctrip.android.http.SOABodyHeadHelper;
import ctrip.android.httpv2.CTHTTPRequest;
import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.config.TourConfig;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvisorEventSend extends BaseSend {

    private String imCode;
    private int productId;
    private long orderId;
    private int saleCityId;
    private int departureCityId;
    private String extendJson;
    private boolean manualOnly;
    private String queryType;
    private long eventId;
    private String requestKey;
    private String guideUid;
    private CTHTTPRequest request;
    /**
     * Shared by all callers. Each obtain overwrites the order and query fields, but guideUid and
     * request keep their earlier values.
     */
    private static AdvisorEventSend instance = null;

    private AdvisorEventSend() {
    }

    public static AdvisorEventSend obtain(String json, boolean manualOnly, String queryType, long eventId, String requestKey) {
        if (instance == null) {
            instance = new AdvisorEventSend();
        }
        instance.manualOnly = manualOnly;
        JSONObject orderObj = null;
        // If json does not parse, orderObj stays null. Each read below then throws and is caught,
        // so every order field takes its default.
        try {
            orderObj = new JSONObject(json);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Each key is read in its own try, so a missing or mistyped key defaults only that field:
        // strings become empty and numbers become -1, e.g. an order without productId sends
        // ProductId -1.
        try {
            instance.imCode = orderObj.getString("IMCode");
        } catch (Exception e2) {
            e2.printStackTrace();
            instance.imCode = "";
        }
        try {
            instance.productId = orderObj.getInt("productId");
        } catch (Exception e2) {
            e2.printStackTrace();
            instance.productId = -1;
        }
        try {
            instance.saleCityId = orderObj.getInt("saleCityId");
        } catch (Exception e2) {
            e2.printStackTrace();
            instance.saleCityId = -1;
        }
        try {
            instance.departureCityId = orderObj.getInt("departureCityId");
        } catch (Exception e2) {
            e2.printStackTrace();
            instance.departureCityId = -1;
        }
        try {
            instance.orderId = orderObj.getLong("orderId");
        } catch (Exception e2) {
            e2.printStackTrace();
            instance.orderId = -1;
        }
        try {
            instance.extendJson = orderObj.getString("ExtendJson");
        } catch (Exception e2) {
            e2.printStackTrace();
            instance.extendJson = "";
        }
        instance.queryType = queryType;
        instance.eventId = eventId;
        instance.requestKey = requestKey;
        return instance;
    }

    private String buildRequestJson() {
        JSONObject body = buildBaseJSONRequest(requestKey);
        try {
            JSONObject head = SOABodyHeadHelper.buildRequestHead(null);
            body.put("head", head);
            body.put("IMCode", imCode);
            body.put("ProductId", productId);
            body.put("OrderId", orderId);
            body.put("SaleCityId", saleCityId);
            body.put("DepartureCityId", departureCityId);
            // GuideUid goes inside ExtendJson. When a guide id is set, the stored ExtendJson is
            // parsed, or an empty object is used, and re-serialized with the id, e.g. {"a":1} with
            // u1 gives {"a":1,"GuideUid":"u1"}. A non-JSON extendJson throws here, and the outer
            // catch then returns the body without Version, RequestTypeList, PlatformId and
            // EventID.
            if (!TextUtils.isEmpty(guideUid)) {
                JSONObject extendObj = TextUtils.isEmpty(extendJson)
                        ? new JSONObject()
                        : new JSONObject(extendJson);
                extendObj.put("GuideUid", guideUid);
                body.put("ExtendJson", extendObj.toString());
            } else {
                body.put("ExtendJson", extendJson);
            }
            body.put("Version", TourConfig.Version);
            JSONArray requestList = new JSONArray();
            // manualOnly narrows RequestTypeList to ["Manual"]; otherwise it is
            // ["Manual","SelfMenu"].
            if (!manualOnly) {
                requestList.put("Manual");
                requestList.put("SelfMenu");
            } else {
                requestList.put("Manual");
            }
            body.put("RequestTypeList", requestList);
            body.put("PlatformId", "0");
            // An eventId of 0 leaves EventID out of the body entirely.
            if (eventId != 0) {
                body.put("EventID", eventId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    public void sendRequest(final CallBackObject callBack) {
        RequestUrlsEnum url = RequestUrlsEnum.IndexGetAdvisorEventV2New;
        // Only the exact text QueryAdvisorEventResult switches to the result endpoint; any other
        // queryType, including null, uses the advisor-event endpoint.
        if ("QueryAdvisorEventResult".equals(queryType)) {
            url = RequestUrlsEnum.IndexQueryAdvisorEventResult;
        }
        String requestJson = buildRequestJson();
        // Storing the handle lets cancelRequest reach it; each send replaces the handle kept from
        // the previous one.
        request = TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM,
                url, requestJson,new TourHttpCallBack() {
                    @Override
                    public void onFailure(TourHttpFailure error) {
                        if (callBack != null) {
                            callBack.CallbackFunction(false, null);
                        }
                    }

                    @Override
                    public void onResponse(String responseText) {
                        try {
                            if (callBack != null) {
                                // A non-null reply is passed on as raw text with true. A null
                                // reply makes no callback call. A failure reports false with null.
                                if (responseText != null) {
                                    callBack.CallbackFunction(true, responseText);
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

    /**
     * 取消请求
     */
    public void cancelRequest() {
        // Cancels only the handle from the latest sendRequest, on a new thread, and only prints
        // any exception. Before the first send, nothing happens.
        if (request != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TourServerSenderManager.cancelRequest(request);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * 设置GuideUid
     */
    public void setGuideUid(String uid) {
        // obtain does not clear this, so the id applies to every later request until it is set
        // again.
        this.guideUid = uid;
    }
}
