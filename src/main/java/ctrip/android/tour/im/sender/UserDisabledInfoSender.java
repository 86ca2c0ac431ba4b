/*
 * Asks the IM service for the logged-in user's disabled info and hands the raw response string to
 * the caller. The body holds only the SOA head and the current user id from LoginHelper, which is
 * read when requestDisabledInfo runs. The response is parsed with org.json only to check that it
 * is a JSON object; none of its fields are read here.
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
import ctrip.android.tour.im.utils.LoginHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDisabledInfoSender extends BaseSend {

	private static UserDisabledInfoSender instance = null;

	/**
	 * Takes no arguments, so the shared instance holds no state for each request; the user id is
	 * fetched fresh for each body.
	 */
	public static UserDisabledInfoSender getInstance() {
		if (instance == null) {
			if (instance == null) {
				instance = new UserDisabledInfoSender();
			}
		}
		return instance;
	}

	private UserDisabledInfoSender() {

	}

	private String buildBody() {
		JSONObject object = buildBaseJSONRequest();
		try {
			object.put("head", SOABodyHeadHelper.buildRequestHead(null));
			object.put("UID", LoginHelper.getUserId());
		} catch (JSONException e) {
		}
		return object.toString();
	}

	public void requestDisabledInfo(final CallBackObject callBack) {
		TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM,
				RequestUrlsEnum.IndexVtmImGetUserDisabledInfo, buildBody(), new TourHttpCallBack() {

					@Override
					public void onResponse(String responseString) {
						try {
							// The parsed object is not used again. A response that is not JSON
							// throws and reports (false, null), while valid JSON is passed on as
							// the unchanged string.
							JSONObject object = new JSONObject(responseString);
							if (callBack != null && !TextUtils.isEmpty(responseString)) {
								callBack.CallbackFunction(true, responseString);
							} else if (callBack != null) {
								callBack.CallbackFunction(false, null);
							}

						} catch (Exception e) {
							e.printStackTrace();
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
