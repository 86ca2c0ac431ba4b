/*
 * Builds one request body from an order JSON plus group and routing fields, and posts it to one of
 * three group endpoints chosen by action: getGroup, aggregateAssignGroupMember or
 * assignOtherGroupMember. obtain stores the inputs on a single shared instance, setRobotEventId
 * optionally adds one more value, and sendRequest builds and posts the body. Order values are
 * copied from orderJson through CommonUtils.getJsonString. The callback gets true with Data only
 * for a Success ack whose Data is non-empty and not the text null.
 */
package ctrip.android.tour.im.sender;

import android.text.TextUtils;

import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;
import ctrip.android.tour.im.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取群信息分单
 *
 */
public class GroupAssignSend extends BaseSend {

    private String orderJson;
    private String groupJid;
    private boolean manualOnly;
    private String action;
    private String imCode;
    private String requestKey;
    private String transferFrom;
    /**
     * eventId is always sent as EventID; menuId and robotEventId go into ExtendJson only for
     * aggregateAssignGroupMember.
     */
    private long eventId, menuId, robotEventId;
    private String bizType;
    /**
     * Shared by all callers; obtain sets every field except robotEventId.
     */
    private static GroupAssignSend instance = null;

    private GroupAssignSend() {
    }

    public static GroupAssignSend obtain(String orderJson, String groupJid, boolean manualOnly,
                                         String action, String imCode, long eventId, String requestKey, long menuId,
                                         String transferFrom, String bizType) {
        if (instance == null) {
            instance = new GroupAssignSend();
        }
        instance.orderJson = orderJson;
        instance.groupJid = groupJid;
        instance.manualOnly = manualOnly;
        instance.action = action;
        instance.imCode = imCode;
        instance.eventId = eventId;
        instance.requestKey = requestKey;
        instance.menuId = menuId;
        instance.transferFrom = transferFrom;
        instance.bizType = bizType;
        return instance;
    }

    /**
     * obtain does not reset this value, so one set for an earlier request stays until it is
     * replaced. It is sent only for aggregateAssignGroupMember.
     */
    public void setRobotEventId(long robotEventId) {
        this.robotEventId = robotEventId;
    }

    private String buildRequestJson() {
        JSONObject body = buildBaseJSONRequest(requestKey);
        try {
            // 未传入imCode时取订单中的IMCode，都为空则用00000000
            if (TextUtils.isEmpty(imCode)) {
                String orderImCode = CommonUtils.getJsonString(orderJson, "IMCode");
                if (!TextUtils.isEmpty(orderImCode)) {
                    body.put("IMCode", orderImCode);
                } else {
                    body.put("IMCode", "00000000");
                }
            } else {
                body.put("IMCode", imCode);
            }
            body.put("GroupJid", groupJid);
            // These fields carry whatever CommonUtils.getJsonString returns for each key of
            // orderJson, so numeric order values go out in that form.
            body.put("ProductId", CommonUtils.getJsonString(orderJson, "productId"));
            body.put("OrderId", CommonUtils.getJsonString(orderJson, "orderId"));
            body.put("SaleCityId", CommonUtils.getJsonString(orderJson, "saleCityId"));
            body.put("DepartCityId", CommonUtils.getJsonString(orderJson, "departCityId"));
            String extendJson = CommonUtils.getJsonString(orderJson, "ExtendJson");
            JSONObject extendObject;
            // A missing or unparsable ExtendJson starts from an empty object, so the body always
            // carries an ExtendJson string, at least {}.
            if (!TextUtils.isEmpty(extendJson)) {
                try {
                    extendObject = new JSONObject(extendJson);
                } catch (Exception e) {
                    e.printStackTrace();
                    extendObject = new JSONObject();
                }
            } else {
                extendObject = new JSONObject();
            }
            // For this action the routing values are merged into ExtendJson; e.g. transferFrom t,
            // menuId 3 and robotEventId 9 add "transferFrom":"t","menuId":3,"robotEventId":9.
            if ("aggregateAssignGroupMember".equals(action)) {
                extendObject.put("transferFrom", transferFrom);
                extendObject.put("menuId", menuId);
                extendObject.put("robotEventId", robotEventId);
            }
            body.put("ExtendJson", extendObject.toString());
            JSONArray requestList = new JSONArray();
            // manualOnly sends only Manual; otherwise the list is Manual then SelfMenu.
            if (manualOnly) {
                requestList.put("Manual");
            } else {
                requestList.put("Manual");
                requestList.put("SelfMenu");
            }
            body.put("RequestTypeList", requestList);
            body.put("OrderStatus", CommonUtils.getJsonString(orderJson, "orderStatus"));
            body.put("EventID", eventId);
            // A bizType that is null or not an integer throws here and only BizType is left out;
            // the fields put before it stay.
            try {
                body.put("BizType", Integer.valueOf(bizType));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {

        }
        return body.toString();
    }

    public void sendRequest(final CallBackObject callBack) {
        // Any action other than the three names leaves the endpoint at ENUM_END.
        RequestUrlsEnum url = RequestUrlsEnum.ENUM_END;
        if ("getGroup".equals(action)) {
            url = RequestUrlsEnum.IndexGetGroup;
        } else if ("aggregateAssignGroupMember".equals(action)) {
            url = RequestUrlsEnum.IndexAggregateAssignGroupMember;
        } else if ("assignOtherGroupMember".equals(action)) {
            url = RequestUrlsEnum.IndexAssignOtherGroupMember;
        }
        TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM, url, buildRequestJson(),
                new TourHttpCallBack() {
                    @Override
                    public void onFailure(TourHttpFailure error) {
                        if (callBack != null) {
                            callBack.CallbackFunction(false, null);
                        }
                    }

                    @Override
                    public void onResponse(String responseText) {
                        try {
                            JSONObject dataObj = new JSONObject(responseText);
                            String responseStatus = dataObj.getString("ResponseStatus");
                            String ack = CommonUtils.getJsonString(responseStatus, "Ack");
                            // Here Ack is compared ignoring case, so success also matches. A
                            // Success ack whose Data is empty or the literal text null still
                            // reports false with null.
                            if ("Success".equalsIgnoreCase(ack)) {
                                String data = dataObj.getString("Data");
                                if (callBack != null && !TextUtils.isEmpty(data) && !"null".equals(data)) {
                                    callBack.CallbackFunction(true, data);
                                } else {
                                    if (callBack != null) {
                                        callBack.CallbackFunction(false, null);
                                    }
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
                            e.printStackTrace();
                        }
                    }
                });
    }
}
