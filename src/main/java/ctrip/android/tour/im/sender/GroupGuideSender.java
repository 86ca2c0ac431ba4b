/*
 * Fetches the guide for an IM group and delivers it as a GroupGuide, parsed by fastjson from the
 * whole response. getInstance stores the group id on one shared instance, and buildBody reads it
 * when requestGroupGuide runs. Success requires ResponseStatus.Ack to equal "Success". Any other
 * ack, a parse error or a transport failure reports (false, null).
 */
package ctrip.android.tour.im.sender;

import com.alibaba.fastjson.JSON;

import ctrip.android.http.SOABodyHeadHelper;
import ctrip.android.httpv2.CTHTTPRequest;
import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;
import ctrip.android.tour.im.model.GroupGuide;
import ctrip.android.tour.im.utils.CommonUtils;
import ctrip.android.tour.util.log.CTTourLogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupGuideSender extends BaseSend {

	private static GroupGuideSender instance = null;

	public static GroupGuideSender getInstance(String groupId) {
		if (instance == null) {
			instance = new GroupGuideSender();
		}
		instance.groupId = groupId;
		return instance;
	}

	/**
	 * Last request handle returned by the manager; each requestGroupGuide call replaces it.
	 */
	private CTHTTPRequest request;
	private String groupId;

	private GroupGuideSender() {

	}

	private String buildBody() {
		JSONObject object = buildBaseJSONRequest();
		try {
			object.put("head", SOABodyHeadHelper.buildRequestHead(null));
			object.put("imGroupId", groupId);
		} catch (JSONException e) {
		}
		return object.toString();
	}

	public void requestGroupGuide(final CallBackObject callBack) {
		request = TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM,
				RequestUrlsEnum.IndexVtmImGetGroupGuide, buildBody(), new TourHttpCallBack() {

					@Override
					public void onResponse(String responseString) {
						try {
							String mStatusString = CommonUtils
									.getJsonString(CommonUtils.getJsonString(responseString, "ResponseStatus"), "Ack");
							if ("Success".equals(mStatusString)) {
								// The whole response is mapped onto GroupGuide, not a nested
								// field; if the result is null, no callback fires.
								GroupGuide groupGuide = JSON.parseObject(responseString, GroupGuide.class);
								if (groupGuide != null) {
									callBack.CallbackFunction(true, groupGuide);
								}
							} else {
								if (callBack != null) {
									callBack.CallbackFunction(false, null);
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
