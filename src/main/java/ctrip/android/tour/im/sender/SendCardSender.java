/*
 * Sends a product or order card into an IM conversation. createWithParams writes the extend JSON,
 * order id, IM code, product id, jid, chat type and dialog id onto one shared static instance.
 * buildRequestBody turns them into a body with capitalised keys and an SOA head. Values taken from
 * extendJson are merged into the inner ExtendJson object, which is sent again as a string.
 * sendCardMessage posts the body and reports only a success flag: the payload passed to the
 * callback is null in every case.
 */
package ctrip.android.tour.im.sender;

import android.text.TextUtils;

import ctrip.android.http.SOABodyHeadHelper;
import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.config.TourConfig;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;
import ctrip.android.tour.im.utils.CommonUtils;

import org.json.JSONObject;

public class SendCardSender extends BaseSend {


    private static SendCardSender instance = null;
    private String orderId;
    private String extendJson;
    private String imCode;
    private long productId;
    private String jid;
    private String chatType;
    private String dialogId;

    private SendCardSender() {
    }

    /**
     * Each call replaces the fields of the one shared instance, so sendCardMessage must run before
     * the next call.
     */
    public static SendCardSender createWithParams(String extendJson, String orderId, String imCode, long productId, String jid, String chatType, String dialogId) {
        if (instance == null) {
            instance = new SendCardSender();
        }

        instance.extendJson = extendJson;
        instance.orderId = orderId;
        instance.imCode = imCode;
        instance.productId = productId;
        instance.jid = jid;
        instance.chatType = chatType;
        instance.dialogId = dialogId;

        return instance;
    }

    private String buildRequestBody() {
        JSONObject jsonObject = super.buildBaseJSONRequest(dialogId);
        try {
            jsonObject.put("head", SOABodyHeadHelper.buildRequestHead(null));
            // The order id arrives as a string. Empty gives 0. A non-numeric value throws, and the
            // empty catch returns the body with only the base fields and head.
            if (!TextUtils.isEmpty(orderId)) {
                jsonObject.put("OrderId", Long.valueOf(orderId));
            } else {
                jsonObject.put("OrderId", 0);
            }
            jsonObject.put("ProductId", productId);
            jsonObject.put("IMCode", imCode);
            // AdvisorId is included only for the exact, case-sensitive chat type "SINGLE". Jid is
            // still sent for every chat type.
            if ("SINGLE".equals(chatType)) {
                jsonObject.put("AdvisorId", jid);
            }
            jsonObject.put("Version", TourConfig.Version);
            // PlatformId is sent as the string "0", not as a number.
            jsonObject.put("PlatformId", "0");
            // The inner ExtendJson must itself be a JSON object string. For example,
            // {"ExtendJson":"{\"a\":1}","saleCityId":2,"departureCityId":3} sends ExtendJson as a
            // string holding a:1, saleCityId:2 and departureCityId:3.
            JSONObject extendJsonObj = !TextUtils.isEmpty(CommonUtils.getJsonString(extendJson, "ExtendJson")) ? new JSONObject(CommonUtils.getJsonString(extendJson, "ExtendJson")) : new JSONObject();
            extendJsonObj.put("saleCityId", CommonUtils.getJsonLong(extendJson, "saleCityId"));
            extendJsonObj.put("departureCityId", CommonUtils.getJsonLong(extendJson, "departureCityId"));
            jsonObject.put("ExtendJson", extendJsonObj.toString());
            jsonObject.put("Jid", jid);
            jsonObject.put("ChatType", chatType);
            jsonObject.put("ShoppingId", CommonUtils.getJsonString(extendJson, "shoppingId"));

        } catch (Exception e) {
        }
        return jsonObject.toString();
    }

    public void sendCardMessage(final CallBackObject callback) {
        TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM, RequestUrlsEnum.IndexSendCardMessage, buildRequestBody(), new TourHttpCallBack() {
            @Override
            public void onFailure(TourHttpFailure tourHttpFailure) {
                if (callback != null) {
                    callback.CallbackFunction(false, null);
                }
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String responseStatus = jsonObject.getString("ResponseStatus");
                    // A missing ResponseStatus makes getString throw into the catch, and an empty
                    // one returns false here, so both end as failure.
                    if (TextUtils.isEmpty(responseStatus)) {
                        if (callback != null) {
                            callback.CallbackFunction(false, null);
                        }
                        return;
                    }
                    JSONObject statusObject = new JSONObject(responseStatus);
                    String ack = statusObject.getString("Ack");
                    // The Ack must equal "Success" exactly, including letter case.
                    if ("Success".equals(ack)) {
                        if (callback != null) {
                            callback.CallbackFunction(true, null);
                        }
                    } else {
                        if (callback != null) {
                            callback.CallbackFunction(false, null);
                        }
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.CallbackFunction(false, null);
                    }
                    e.printStackTrace();
                }
            }
        });

    }

}
