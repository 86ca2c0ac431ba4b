/*
 * Requests the answer for a self-service menu entry. createWithParams writes a group jid, the
 * chosen MenuInfoDTO, a request tag and a product id onto one shared static instance, replacing
 * the values from earlier calls. requestSelfMenuAnswer builds a body from the SOA request head and
 * the menu's fields under capitalised keys, then posts it asynchronously. On a transport failure
 * the callback receives false and null.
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
import ctrip.android.tour.im.model.MenuInfoDTO;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelfMenuAnswerSender extends BaseSend {

	private static SelfMenuAnswerSender instance = null;
	private CTHTTPRequest request;
	private String groupJid;
	private String requestTag;
	private MenuInfoDTO menuInfo;
	private long productId;

	private SelfMenuAnswerSender() {
	}

	/**
	 * The menu passed in must not be null. Its fields are read only later, when the body is built.
	 */
	public static SelfMenuAnswerSender createWithParams(String groupJid, MenuInfoDTO menu, String requestTag, long productId) {
		if (instance == null) {
			instance = new SelfMenuAnswerSender();
		}
		instance.groupJid = groupJid;
		instance.menuInfo = menu;
		instance.requestTag = requestTag;
		instance.productId = productId;
		return instance;
	}

	private String buildRequestBody() {
		// The base body from BaseSend is keyed by requestTag, and the standard SOA head is added
		// under "head".
		JSONObject jsonObject = super.buildBaseJSONRequest(requestTag);
		try {
			jsonObject.put("head", SOABodyHeadHelper.buildRequestHead(null));
			// With a null menu the first getter throws, and the catch returns the body with only
			// the base fields and head.
			jsonObject.put("ProductLine", menuInfo.getProductLine());
			jsonObject.put("Scene", menuInfo.getScene());
			jsonObject.put("MenuId", menuInfo.getMenuID());
			jsonObject.put("OrderId", menuInfo.getOrderId());
			jsonObject.put("OrderStatus", menuInfo.getOrderStatus());
			jsonObject.put("HasSubList", menuInfo.getHasSubList());
			jsonObject.put("GroupJid", groupJid);
			String destinationIdList = menuInfo.getDestinationIdList();
			// ExtendJson is sent as a JSON string, not as a nested object. For example, "[1,2]"
			// becomes "{\"DestinationIdList\":[1,2]}". An empty list or "[]" sends "", and an
			// unparsable list throws, so ExtendJson and ProductId are left out.
			if (!TextUtils.isEmpty(destinationIdList) && !destinationIdList.equals("[]")) {
				JSONArray destinationArray = new JSONArray(destinationIdList);
				JSONObject destinationsObj = new JSONObject();
				destinationsObj.put("DestinationIdList", destinationArray);
				jsonObject.put("ExtendJson", destinationsObj.toString());
			} else {
				jsonObject.put("ExtendJson", "");
			}
			jsonObject.put("ProductId", productId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	public void requestSelfMenuAnswer(final CallBackObject callback) {
		// The body is built at call time from the latest createWithParams values. The request
		// handle is kept in request.
		request = TourServerSenderManager.asyncPostWithTimeout(
				TourSenderModuleCode.TOUR_NATIVE_IM, RequestUrlsEnum.IndexQuerySelfMenuAnswer, buildRequestBody(),
				new TourHttpCallBack() {

					@Override
					public void onFailure(TourHttpFailure tourHttpFailure) {
						if (callback != null) {
							callback.CallbackFunction(false, null);
						}
					}

					@Override
					public void onResponse(String responseString) {
						try {
							System.out.println("responseString---------->" + responseString);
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
