/*
 * Fetches the IM session urls for a customer uid through one shared instance. obtain sets the uid
 * and request key. buildRequestJson puts the uid on the base request for that key. sendRequest
 * posts the body to the session-urls endpoint and parses the reply's urls value with fastjson into
 * IMSessionUrlsDto. On success the callback receives that object rather than a string. An empty or
 * missing urls value, or a parse error, reports false with null.
 */
package ctrip.android.tour.im.sender;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;
import ctrip.android.tour.im.model.IMSessionUrlsDto;
import ctrip.android.tour.util.log.CTTourLogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionUrlsSend extends BaseSend {

    private String customerUid;
    private String requestKey;
    /**
     * Shared by all callers; each obtain overwrites both fields.
     */
    private static SessionUrlsSend instance = null;

    private SessionUrlsSend() {
    }

    public static SessionUrlsSend obtain(String customerUid, String requestKey) {
        if (instance == null) {
            instance = new SessionUrlsSend();
        }
        instance.customerUid = customerUid;
        instance.requestKey = requestKey;
        return instance;
    }

    private String buildRequestJson() {
        JSONObject body = buildBaseJSONRequest(requestKey);
        try {

            // Besides the base fields, the body carries only customerUid; no head block is added.
            body.put("customerUid", customerUid);
        } catch (JSONException e) {

        }
        return body.toString();
    }

    public void sendRequest(final CallBackObject callBack) {
        TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM, RequestUrlsEnum.IndexGetIMSessionUrls
                , buildRequestJson(), new TourHttpCallBack() {
                    @Override
                    public void onFailure(TourHttpFailure error) {
                        if (callBack != null) {
                            callBack.CallbackFunction(false, null);
                            System.out.println("onFailure--------HasCrmViewPermissionSend----->");
                        }
                    }

                    @Override
                    public void onResponse(String responseText) {

                        try {
                            JSONObject responseObj = new JSONObject(responseText);
                            // getString throws on a missing urls key, which the catch below
                            // handles. A nested urls object is returned as its JSON text, which
                            // fastjson then maps.
                            String dataStr = responseObj.getString("urls");
                            if (!TextUtils.isEmpty(dataStr)) {
                                IMSessionUrlsDto imSessionUrlsModel = JSON.parseObject(dataStr, IMSessionUrlsDto.class);
                                // A null parse result, as from a JSON null, reports false with null.
                                if (imSessionUrlsModel != null) {
                                    callBack.CallbackFunction(true, imSessionUrlsModel);
                                } else if (callBack != null) {
                                    callBack.CallbackFunction(false, null);
                                }
                            } else {
                                if (callBack != null) {
                                    callBack.CallbackFunction(false, null);
                                }
                            }
                        } catch (Exception e) {
                            if (callBack != null) {
                                callBack.CallbackFunction(false, null);
                            }
                            // Parse errors are logged with the exception text rather than a stack
                            // trace.
                            CTTourLogUtil.e("TAG", "解析失败---------->" + e.toString());
                        }
                    }

                });
    }
}
