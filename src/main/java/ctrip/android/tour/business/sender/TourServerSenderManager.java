package ctrip.android.tour.business.sender;

import ctrip.android.httpv2.CTHTTPClient;
import ctrip.android.httpv2.CTHTTPRequest;
import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.util.log.CTTourLogUtil;

/**
 * Posts a JSON body to the service named by a RequestUrlsEnum constant, at
 * (system property "tour.server.url")/(constant name), and hands the reply text or the failure to the
 * callback on the main thread.
 */
public class TourServerSenderManager {

    private static final int TIMEOUT_MILLIS = 15000;

    public static CTHTTPRequest<Object> asyncPostWithTimeout(String moduleCode, RequestUrlsEnum url, String jsonBody,
                                                             final TourHttpCallBack callBack) {
        CTHTTPRequest<Object> request = new CTHTTPRequest<>(System.getProperty("tour.server.url") + "/" + url.name(),
                jsonBody, TIMEOUT_MILLIS);
        CTTourLogUtil.d(moduleCode, "post " + url.name() + " " + jsonBody);
        CTHTTPClient.send(request, new CTHTTPClient.CTHTTPCallback() {
            @Override
            public void onResponse(String text) {
                callBack.onResponse(text);
            }

            @Override
            public void onFailure(Exception error) {
                callBack.onFailure(new TourHttpFailure(error));
            }
        });
        return request;
    }

    public static void cancelRequest(CTHTTPRequest request) {
        CTHTTPClient.cancel(request);
    }
}
