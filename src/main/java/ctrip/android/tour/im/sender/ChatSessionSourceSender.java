/*
 * Posts a chat-session source record for toUid and sourceId, always with a source type of 7. The
 * shared instance from getInstance holds the ids passed in last, and buildBody reads them when
 * requestSource runs. A transport failure reports (false, null) to the callback.
 */
package ctrip.android.tour.im.sender;

import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSessionSourceSender extends BaseSend {

	private static ChatSessionSourceSender instance = null;

	/**
	 * Reuses one instance rather than creating a new one; each call overwrites toUid and sourceId
	 * for the next request.
	 */
	public static ChatSessionSourceSender getInstance(String toUid, String sourceId) {
		if (instance == null) {
			instance = new ChatSessionSourceSender();
		}
		instance.toUid = toUid;
		instance.sourceId = sourceId;
		return instance;
	}

	private String toUid;
	private String sourceId;

	private ChatSessionSourceSender() {

	}

	private String buildBody() {
		JSONObject object = buildBaseJSONRequest();
		try {
			object.put("toUid", toUid);
			object.put("sourceId", sourceId);
			object.put("sourceType", 7);
		} catch (JSONException e) {
		}

		return object.toString();
	}

	public void requestSource(final CallBackObject callBack) {
		TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM,
				RequestUrlsEnum.IndexVtmChatSessionSource, buildBody(), new TourHttpCallBack() {

					@Override
					public void onResponse(String responseString) {
						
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
