/*
 * Asks the server for advisor summaries of one user id and reports that user's Url. obtain stores
 * the id on the single shared instance. buildRequestJson wraps the id in a one-element uids array
 * with advisorRoleId 10. sendRequest posts the body and scans the reply's AdvisorSummaryList for
 * an entry whose Uid matches. The callback gets true with the url only when a non-empty Url is
 * found; otherwise it gets false with null.
 */
package ctrip.android.tour.im.sender;

import android.text.TextUtils;

import ctrip.android.http.SOABodyHeadHelper;
import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvisorSummarySend extends BaseSend {

    private String userId;
    /**
     * One instance serves all callers, and each obtain replaces userId.
     */
    private static AdvisorSummarySend instance = null;

    private AdvisorSummarySend() {
    }

    public static AdvisorSummarySend obtain(String userId) {
        if (instance == null) {
            instance = new AdvisorSummarySend();
        }
        instance.userId = userId;
        return instance;
    }

    private String buildRequestJson() {
        JSONObject body = buildBaseJSONRequest();
        try {
            JSONObject head = SOABodyHeadHelper.buildRequestHead(null);
            body.put("head", head);
            // The server takes a list of uids; this body always sends a list holding just the
            // stored id.
            List<String> uids = new ArrayList<>();
            uids.add(userId);
            body.put("uids", new JSONArray(uids));
            body.put("advisorRoleId", 10);
        } catch (JSONException e) {
        }
        return body.toString();
    }

    public void sendRequest(final CallBackObject callBack) {
        // The reply is matched against the id this request was built with, not a later obtain's.
        final String requestUserId = userId;
        TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM, RequestUrlsEnum
                .IndexGetAdvisorSummaryListByUids,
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
                            // A non-JSON reply, a missing AdvisorSummaryList key, or an entry
                            // without Uid or Url throws into the catch, which reports false with
                            // null.
                            JSONObject resultObj = new JSONObject(responseText);
                            String list = resultObj.getString("AdvisorSummaryList");
                            String url = "";
                            if (!TextUtils.isEmpty(list)) {
                                JSONArray listObj = new JSONArray(list);
                                // Every entry is checked, so when several share the id the last
                                // one's Url wins; e.g. entries u1 (Url a), u2, u1 (Url b) with
                                // requestUserId u1 give b.
                                for (int i = 0; i < listObj.length(); i++) {
                                    JSONObject info = listObj.getJSONObject(i);
                                    String uid = info.getString("Uid");
                                    // A null requestUserId throws here and ends in the catch with
                                    // false and null.
                                    if (requestUserId.equals(uid)) {
                                        url = info.getString("Url");
                                    }
                                }
                            }
                            // An empty list, or a list with no match, leaves url empty, and that
                            // is reported as failure.
                            if (callBack != null && !TextUtils.isEmpty(url)) {
                                callBack.CallbackFunction(true, url);
                            } else {
                                if (callBack != null) {
                                    callBack.CallbackFunction(false, null);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callBack != null) {
                                callBack.CallbackFunction(false, null);
                            }
                        }
                    }

                });
    }
}
