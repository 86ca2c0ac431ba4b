/*
 * Posts a reward request naming a recipient, a quantity, a ranking index and a group, and hands
 * the raw server response to a callback. getInstance reuses one lazily created instance and
 * replaces all four request values on each call, so they should be set right before sendRequest.
 * Any response counts as success and passes the body through unparsed; a transport failure reports
 * false with no object.
 */
package ctrip.android.tour.im.sender;

import ctrip.android.http.SOABodyHeadHelper;
import ctrip.android.httpv2.CTHTTPRequest;
import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;

import org.json.JSONObject;

public class RewardLeaderIntegralSender extends BaseSend {

    private static RewardLeaderIntegralSender instance = null;
    private CTHTTPRequest request;
    private String rewardTo;
    private int quantity;
    private int rankingIndex;
    private String groupId;

    private RewardLeaderIntegralSender() {
    }

    public static RewardLeaderIntegralSender getInstance(String rewardTo, int quantity , int rankingIndex , String groupId) {
        if(instance == null){
            instance = new RewardLeaderIntegralSender();
        }
        instance.rewardTo = rewardTo;
        instance.quantity = quantity;
        instance.rankingIndex = rankingIndex;
        instance.groupId = groupId;
        return instance;
    }

    private String buildRequestJson(){
        JSONObject jsonObject = buildBaseJSONRequest();
        try {
            jsonObject.put("head",SOABodyHeadHelper.buildRequestHead(null));
            // UID is always sent as an empty string.
            jsonObject.put("UID","");
            jsonObject.put("RewardTo",rewardTo);
            jsonObject.put("Quantity",quantity);
            jsonObject.put("RankingIndex",rankingIndex);
            jsonObject.put("GroupId",groupId);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    public void sendRequest(final CallBackObject callback){
        // The JSON is built before posting, so a later getInstance call cannot change a request
        // that has already been sent.
        request = TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM, RequestUrlsEnum.IndexVtmImRewardLeaderIntegral, buildRequestJson(), new TourHttpCallBack(){

            @Override
            public void onFailure(TourHttpFailure failure) {
                if(null != callback){
                    callback.CallbackFunction(false, null);
                }
            }

            @Override
            public void onResponse(String response) {
                try {
                    System.out.println("VtmImRewardLeaderIntegralSender------>" + response);
                    if (null != callback) {
                        callback.CallbackFunction(true, response);
                    }

                } catch (Exception e) {
                    if(null != callback){
                        callback.CallbackFunction(false, null);
                    }
                    e.printStackTrace();
                }
            }
        });
    }


}
