/*
 * Fetches a chat summary for a processor uid through one shared instance. obtain sets the uid, app
 * source and request key. buildRequestJson adds the head, version, platform id and a normalized
 * AppSource. sendRequest posts the body to the chat-summary endpoint, keeps the returned request
 * handle, and forwards the response's Data string when it is non-empty.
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

import org.json.JSONObject;

public class ChatSummarySend extends BaseSend {

    private String processorUid;
    private String requestKey;
    private String appSource;
    private CTHTTPRequest request;
    /**
     * Shared by every caller; each obtain overwrites all three input fields.
     */
    private static ChatSummarySend instance = null;

    private ChatSummarySend() {
    }

    public static ChatSummarySend obtain(String processorUid, String appSource, String requestKey) {
        if (instance == null) {
            instance = new ChatSummarySend();
        }
        instance.processorUid = processorUid;
        instance.appSource = appSource;
        instance.requestKey = requestKey;
        return instance;
    }

    private String buildRequestJson() {
        JSONObject body = buildBaseJSONRequest(requestKey);
        try {
            JSONObject head = SOABodyHeadHelper.buildRequestHead(null);
            body.put("head", head);
            body.put("ProcessorUid", processorUid);
            body.put("Version", TourConfig.Version);
            // PlatformId is sent as the string "0", not as a number.
            body.put("PlatformId", "0");
            // Only the exact value CtripApp is sent as AppSource. Any other value, including null,
            // becomes an empty string.
            if ("CtripApp".equals(appSource)) {
                body.put("AppSource", "CtripApp");
            } else {
                body.put("AppSource", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    public void sendRequest(final CallBackObject callBack) {
        // The handle from each send replaces the one kept from the previous send.
        request = TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM,
                RequestUrlsEnum.IndexGetIMChatSummary,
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
                            // A non-JSON reply or a missing Data key throws and reports false with
                            // null. An empty Data makes no callback call at all.
                            JSONObject responseObj = new JSONObject(responseText);
                            String dataStr = responseObj.getString("Data");
                            if (callBack != null && !TextUtils.isEmpty(dataStr)) {
                                callBack.CallbackFunction(true, dataStr);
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
