/*
 * Sends a user question to the robot-answer endpoint, tied to a group, product line, order IM code
 * and dialog id, through one shared instance. obtain overwrites the six inputs. buildRequestJson
 * uses dialogId both as the base request key and as DialogId, and takes IMCode from orderJson with
 * 00000000 as the fallback. sendRequest posts the body, keeps the request handle, and passes the
 * response's Data on when its Success flag is accepted.
 */
package ctrip.android.tour.im.sender;

import android.text.TextUtils;

import ctrip.android.http.SOABodyHeadHelper;
import ctrip.android.httpv2.CTHTTPRequest;
import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;
import ctrip.android.tour.im.utils.CommonUtils;

import org.json.JSONObject;

public class RobotAnswerSend extends BaseSend {

    private String question;
    private String groupJid;
    private int productLine;
    private String dialogId;
    private String orderJson;
    private int consultTime;
    /**
     * Shared by all callers; every obtain replaces all six inputs.
     */
    private static RobotAnswerSend instance = null;
    private CTHTTPRequest request;

    private RobotAnswerSend() {
    }

    public static RobotAnswerSend obtain(String question, String groupJid, int productLine,
                                         int consultTime, String orderJson, String dialogId) {
        if (instance == null) {
            instance = new RobotAnswerSend();
        }
        instance.question = question;
        instance.groupJid = groupJid;
        instance.productLine = productLine;
        instance.consultTime = consultTime;
        instance.orderJson = orderJson;
        instance.dialogId = dialogId;
        return instance;
    }

    private String buildRequestJson() {
        // dialogId doubles as the key given to buildBaseJSONRequest and is sent again below as
        // DialogId.
        JSONObject body = buildBaseJSONRequest(dialogId);
        try {
            JSONObject head = SOABodyHeadHelper.buildRequestHead(null);
            body.put("head", head);
            body.put("GroupJid", groupJid);
            body.put("Question", question);
            body.put("ProductLine", productLine);
            // An IMCode that is missing or empty in orderJson falls back to 00000000.
            String imCode = CommonUtils.getJsonString(orderJson, "IMCode");
            if (!TextUtils.isEmpty(imCode)) {
                body.put("IMCode", imCode);
            } else {
                body.put("IMCode", "00000000");
            }
            body.put("DialogId", dialogId);
            // consultTime is sent exactly as the int passed to obtain.
            body.put("ConsultTime", consultTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    public void sendRequest(final CallBackObject callBack) {
        // The handle from each send replaces the one kept from the previous send.
        request = TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM,
                RequestUrlsEnum.IndexQueryAnswerFromRobotV2,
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
                            System.out.println("responseString---------->" + responseText);
                            // Data is pulled out as text from the whole reply, and its own Success
                            // field is then checked.
                            String Data = CommonUtils.getJsonString(responseText, "Data");
                            // Data is passed on only when CommonUtils.getJsonBoolean accepts it
                            // for "Success". Otherwise, or on any exception, the callback gets
                            // false with null.
                            if (CommonUtils.getJsonBoolean(Data, "Success")) {
                                if (callBack != null) {
                                    callBack.CallbackFunction(true, Data);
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
