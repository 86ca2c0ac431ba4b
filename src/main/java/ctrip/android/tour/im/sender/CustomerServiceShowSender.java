/*
 * Asks the server whether a customer-service entry should be shown for a group and reports the
 * answer as the callback's boolean. getInstance returns one shared instance and overwrites its
 * group id on every call, so the request uses whichever id was set last before
 * checkCustomerServiceShow is called. The body holds the base request fields, a request head and
 * GroupId, and it is posted with a timeout. Parse errors and network failures both report false.
 */
package ctrip.android.tour.im.sender;

import ctrip.android.http.SOABodyHeadHelper;
import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;
import ctrip.android.tour.util.log.CTTourLogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerServiceShowSender extends BaseSend {

    private static CustomerServiceShowSender instance = null;
    private String groupId;

    private CustomerServiceShowSender() {
    }

    public static CustomerServiceShowSender getInstance(String groupId){
        // The instance is created with a double check under the class lock; the group id is then
        // assigned on every call.
        if(instance == null){
            synchronized(CustomerServiceShowSender.class){
                if(instance == null){
                    instance = new CustomerServiceShowSender();
                }
            }
        }
        instance.groupId = groupId;
        return instance;
    }

    private String buildRequestJson(){
        JSONObject jsonObject = buildBaseJSONRequest();
        try {
            // A JSONException while adding fields is ignored, and whatever was added up to that
            // point is still sent.
            jsonObject.put("head", SOABodyHeadHelper.buildRequestHead(null));

            jsonObject.put("GroupId", groupId);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    public void checkCustomerServiceShow(final CallBackObject callback) {
        TourHttpCallBack sendCallback = new TourHttpCallBack() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // If IsShow is absent or not a boolean, the exception is logged and the
                    // callback gets false.
                    boolean isShow = json.getBoolean("IsShow");
                    if(null != callback){
                        callback.CallbackFunction(isShow, null);
                    }
                } catch (Exception e) {
                    CTTourLogUtil.e("TAG", "解析失败---------->" + e.toString());
                    if(null != callback){
                        callback.CallbackFunction(false, null);
                    }
                }
            }

            @Override
            public void onFailure(TourHttpFailure failure) {
                if(null != callback){
                    callback.CallbackFunction(false, null);
                }
            }

        };
        // buildRequestJson runs here, at call time, so it takes the groupId as it is at this
        // moment.
        TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM, RequestUrlsEnum.IndexVtmImIsShowCustomerService, buildRequestJson(), sendCallback);
    }

}
