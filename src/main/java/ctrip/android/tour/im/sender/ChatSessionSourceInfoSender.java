/*
 * Looks up the source info of a chat session with another user and delivers it as a
 * VtmImChatSessionSourceGetInfo. getInstance stores withUid and sourceId on one shared instance,
 * and requestSourceInfo builds the body from them at call time. A response is accepted only when
 * its "sourceType" is neither 0 nor -1. parseSourceInfo then maps the response with fastjson and
 * copies two flags with org.json.
 */
package ctrip.android.tour.im.sender;

import com.alibaba.fastjson.JSON;

import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;
import ctrip.android.tour.im.model.VtmImChatSessionSourceGetInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSessionSourceInfoSender extends BaseSend {

	private static ChatSessionSourceInfoSender instance = null;

	public static ChatSessionSourceInfoSender getInstance(String withUid, String sourceId) {
		if (instance == null) {
			if (instance == null) {
				instance = new ChatSessionSourceInfoSender();
			}
		}
		instance.withUid = withUid;
		instance.sourceId = sourceId;

		return instance;
	}

	private String withUid;
	private String sourceId;

	private ChatSessionSourceInfoSender() {

	}

	private String buildBody() {
		// sourceId is handed to the base request builder rather than put in a named field here;
		// only "withUid" is added by this method.
		JSONObject object = buildBaseJSONRequest(sourceId);
		try {
			object.put("withUid", withUid);
		} catch (JSONException e) {
		}
		return object.toString();
	}

	public void requestSourceInfo(final CallBackObject callBack) {

		TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM,
				RequestUrlsEnum.IndexVtmImChatSessionSourceGetInfo, buildBody(), new TourHttpCallBack() {

					@Override
					public void onResponse(String responseString) {
						try {
							// A response without an integer "sourceType" throws, and the catch
							// reports (false, null). For example, sourceType 3 goes on to parsing,
							// while 0 or -1 reports failure.
							int mSourceType = new JSONObject(responseString).getInt("sourceType");
							if (callBack != null && mSourceType != -1 && mSourceType != 0) {
								VtmImChatSessionSourceGetInfo info = parseSourceInfo(responseString);
								if (info != null) {
									callBack.CallbackFunction(true, info);
								} else {
									callBack.CallbackFunction(false, null);
								}
							} else if (callBack != null) {
								callBack.CallbackFunction(false, null);
							}
						} catch (Exception e) {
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

	private VtmImChatSessionSourceGetInfo parseSourceInfo(String responseString) {
		// This fresh object is replaced by fastjson's result. If that parse throws, the empty
		// object is returned; if only the flag lookups throw, the parsed object is returned
		// without those flags.
		VtmImChatSessionSourceGetInfo info = new VtmImChatSessionSourceGetInfo();
		try {
			info = JSON.parseObject(responseString, VtmImChatSessionSourceGetInfo.class);
			JSONObject object = new JSONObject(responseString);
			// Both flags are read with org.json after the fastjson mapping, so they overwrite
			// whatever fastjson set for them.
			info.setSameCity(object.getBoolean("IsSameCity"));
			info.setSameStar(object.getBoolean("IsSameStar"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}
}
