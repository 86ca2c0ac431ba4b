/*
 * Fetches a group's bulletin list from the tour IM service and passes the parsed BulletinInfo
 * objects to a caller's callback. getInstance reuses one shared sender and overwrites its group
 * id. buildBody then reads that id when requestBulletins runs, so the last id set is the one sent.
 * The response's "BulletinInfos" string is parsed with fastjson by parseBulletins. The pending
 * request is kept so that cancel can stop it.
 */
package ctrip.android.tour.im.sender;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.http.SOABodyHeadHelper;
import ctrip.android.httpv2.CTHTTPRequest;
import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;
import ctrip.android.tour.im.model.BulletinInfo;
import ctrip.android.tour.util.log.CTTourLogUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BulletinListSender extends BaseSend {

	/**
	 * Handle of the request started most recently by requestBulletins; cancel uses it, and each
	 * new request replaces it.
	 */
	private CTHTTPRequest request;

	private static BulletinListSender instance = null;

	/**
	 * Returns the shared sender after storing groupId on it; the id is read only later, when the
	 * body is built.
	 */
	public static BulletinListSender getInstance(String groupId) {
		if (instance == null) {
			if (instance == null) {
				instance = new BulletinListSender();
			}
		}
		instance.groupId = groupId;
		return instance;
	}

	private String groupId;

	private BulletinListSender() {

	}

	private String buildBody() {
		JSONObject object = buildBaseJSONRequest();
		try {
			// Besides the base fields, the body carries a SOA request head and "GroupId". A
			// JSONException here is swallowed, and the body is sent without the fields that had
			// not yet been added.
			object.put("head", SOABodyHeadHelper.buildRequestHead(null));
			object.put("GroupId", groupId);
		} catch (JSONException e) {
		}
		return object.toString();
	}

	public void requestBulletins(CallBackObject callBack) {

		request = TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM,
				RequestUrlsEnum.IndexVtmImGetBulletinInfos, buildBody(), new TourHttpCallBack() {

					@Override
					public void onResponse(String responseString) {
						try {
							JSONObject object = new JSONObject(responseString);
							String bulletinInfosJson = object.getString("BulletinInfos");
							// An empty string or the literal "[]" means there are no bulletins,
							// and then no callback fires. The same holds when parsing gives null
							// or an empty list, or when any step throws, which is only logged.
							if (!TextUtils.isEmpty(bulletinInfosJson) && !bulletinInfosJson.equals("[]")) {
								ArrayList<BulletinInfo> modelList = parseBulletins(bulletinInfosJson);
								if (modelList != null && modelList.size() > 0) {
									if (callBack != null) {
										callBack.CallbackFunction(true, modelList);
									}
								}
							}
						} catch (Exception e) {
							CTTourLogUtil.e("TAG", "解析失败---------->" + e.toString());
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

	// 解析群公告
	public ArrayList<BulletinInfo> parseBulletins(String responseString) {
		ArrayList<BulletinInfo> bulletinInfoList = null;
		try {
			// Returns null instead of throwing when the text is not a JSON array of BulletinInfo.
			bulletinInfoList = (ArrayList<BulletinInfo>) JSON.parseArray(responseString, BulletinInfo.class);
		} catch (Exception e) {
		}
		return bulletinInfoList;
	}

	/**
	 * Cancellation runs on a new background thread, and errors from cancelRequest are printed and
	 * dropped; if requestBulletins never ran, nothing happens.
	 */
	public void cancel() {
		if (request != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						TourServerSenderManager.cancelRequest(request);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
}
