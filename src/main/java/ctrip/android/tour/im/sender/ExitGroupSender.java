/*
 * Asks the IM service to remove the logged-in user from a group and reports the outcome through a
 * callback. getInstance stores the group id on one shared instance. buildBody reads that id,
 * together with the current user id from LoginHelper, when requestExitGroup runs. The result
 * depends first on ResponseStatus.Ack and then on the response's own "status" flag.
 */
package ctrip.android.tour.im.sender;

import ctrip.android.http.SOABodyHeadHelper;
import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;
import ctrip.android.tour.im.utils.CommonUtils;
import ctrip.android.tour.im.utils.LoginHelper;
import ctrip.android.tour.util.log.CTTourLogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitGroupSender extends BaseSend {

	private static String code = "xyz";

	private static ExitGroupSender instance = null;

	public static ExitGroupSender getInstance(String group) {
		if (instance == null) {
			if (instance == null) {
				instance = new ExitGroupSender();
			}
		}
		instance.groupId = group;
		return instance;
	}

	private String groupId;

	private ExitGroupSender() {

	}

	private String buildBody() {
		JSONObject object = buildBaseJSONRequest();
		try {
			object.put("head", SOABodyHeadHelper.buildRequestHead(null));
			object.put("gid", groupId);
			// The user id is taken from LoginHelper at build time, not passed in; orderId is
			// always sent as 0.
			object.put("uid", LoginHelper.getUserId());
			object.put("orderId", 0);
		} catch (JSONException e) {
		}
		return object.toString();
	}

	public void requestExitGroup(final CallBackObject callBack) {
		TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM,
				RequestUrlsEnum.IndexVtmImHomeApplyExitGroup, buildBody(), new TourHttpCallBack() {

					@Override
					public void onResponse(String responseString) {
						try {
							JSONObject object = new JSONObject(responseString);
							// Reads the nested "Ack" under "ResponseStatus" through CommonUtils;
							// only the exact string "Success" counts as acknowledged.
							String mStatusString = CommonUtils.getJsonString(
									CommonUtils.getJsonString(responseString, "ResponseStatus"), "Ack");
							if ("Success".equals(mStatusString)) {
								// On Success the callback gets the "status" boolean; a missing
								// "status" throws, and the catch reports (false, null).
								boolean status = object.getBoolean("status");
								if (callBack != null) {
									callBack.CallbackFunction(status, null);
								}
							} else {
								if (callBack != null) {
									// Any other ack reports false with a fixed message string as
									// the payload, whereas the other failure paths pass null.
									callBack.CallbackFunction(false, "退群失败");
								}
							}

						} catch (Exception e) {
							CTTourLogUtil.e("TAG", "解析失败---------->" + e.toString());
							if (callBack != null) {
								callBack.CallbackFunction(false, null);
							}
						}
					}

					@Override
					public void onFailure(TourHttpFailure tourHttpFailure) {
						if (callBack != null) {
							callBack.CallbackFunction(false, null);
						}
					}
				});
	}
}
