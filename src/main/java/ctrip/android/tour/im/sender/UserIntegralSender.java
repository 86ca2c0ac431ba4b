/*
 * Requests a user's integral data and passes the raw response string to the callback without
 * parsing it. getInstance stores the uid on one shared instance, and buildBody reads it when
 * requestIntegral runs. A non-empty response reports (true, response) and an empty one fires no
 * callback. A transport failure reports (false, null).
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
import ctrip.android.tour.util.log.CTTourLogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserIntegralSender extends BaseSend {
	private static UserIntegralSender instance = null;

	public static UserIntegralSender getInstance(String uid) {
		if (instance == null) {
			instance = new UserIntegralSender();
		}
		instance.uid = uid;
		return instance;
	}

	private String uid;

	private UserIntegralSender() {

	}

	private String buildBody() {
		JSONObject object = buildBaseJSONRequest();
		try {
			object.put("head", SOABodyHeadHelper.buildRequestHead(null));
			object.put("UID", uid);
		} catch (JSONException e) {
		}
		return object.toString();
	}

	public void requestIntegral(final CallBackObject callBack) {
		TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM,
				RequestUrlsEnum.IndexVtmImGetUserIntegral, buildBody(), new TourHttpCallBack() {

					@Override
					public void onResponse(String responseString) {
						try {
							if (!TextUtils.isEmpty(responseString)) {
								System.out.println(
										"responseString--VtmImGetUserIntegralSend----->" + responseString);
								// Any exception here, including one thrown by the callback itself,
								// is only logged, so the caller is not told of it.
								callBack.CallbackFunction(true, responseString);
							}
						} catch (Exception e) {
							CTTourLogUtil.e("TAG", "解析失败---------->" + e.toString());
						}
					}

					@Override
					public void onFailure(TourHttpFailure tourHttpFailure) {
						if (callBack != null) {
							callBack.CallbackFunction(false, null);
							// A fixed debug line is printed to standard output after the failure
							// callback.
							System.out.println("onFailure--------HasCrmViewPermissionSend----->");
						}
					}
				});
	}

}
