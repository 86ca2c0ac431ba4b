/*
 * Fetches the leader entries of a group for a user and returns them as ChatMsgModel objects.
 * getInstance keeps one shared instance and overwrites uid and groupId, which buildBody reads when
 * requestLeaders runs. parseLeaders takes the "LeaderInfos" field out of the response with
 * fastjson and maps it to a list. Any non-null list counts as success, even an empty one.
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
import ctrip.android.tour.im.model.ChatMsgModel;

import java.util.ArrayList;

import org.json.JSONObject;

public class LeaderInfoSender extends BaseSend {

	/**
	 * Last request handle from the manager, replaced by each requestLeaders call.
	 */
	private CTHTTPRequest request;

	private static LeaderInfoSender instance = null;

	public static LeaderInfoSender getInstance(String uid, String groupId) {
		if (instance == null) {
			instance = new LeaderInfoSender();
		}
		instance.uid = uid;
		instance.groupId = groupId;
		return instance;
	}

	private String uid;
	private String groupId;

	private LeaderInfoSender() {

	}

	private String buildBody() {
		JSONObject object = buildBaseJSONRequest();
		try {

			object.put("head", SOABodyHeadHelper.buildRequestHead(null));
			object.put("UID", uid);
			object.put("GroupID", groupId);
		} catch (Exception e) {
			// The stack trace is printed, and the body goes out with whatever fields were added
			// before the error.
			e.printStackTrace();
		}
		return object.toString();
	}

	public ArrayList<ChatMsgModel> parseLeaders(String responseString) {
		ArrayList<ChatMsgModel> chatMsgModelList = null;
		try {
			// If the response is not a JSON object, or it lacks "LeaderInfos", the parse throws or
			// yields null, and the method returns null.
			com.alibaba.fastjson.JSONObject dataObject = JSON.parseObject(responseString);
			chatMsgModelList = (ArrayList<ChatMsgModel>) JSON.parseArray(dataObject.getString("LeaderInfos"),
					ChatMsgModel.class);

		} catch (Exception e) {
		}
		return chatMsgModelList;
	}

	public void requestLeaders(final CallBackObject callBack) {
		request = TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM,
				RequestUrlsEnum.IndexVtmImGetLeaderInfo, buildBody(), new TourHttpCallBack() {

					@Override
					public void onResponse(String responseString) {
						try {
							// The raw response is printed to standard output before it is parsed.
							System.out.println("VtmImGetLeaderInfoSender------>" + responseString);
							// parseLeaders catches its own errors, so a bad response gives a null
							// list, reported as (false, null).
							ArrayList<ChatMsgModel> chatMsgModelList = parseLeaders(responseString);
							if (callBack != null && chatMsgModelList != null) {
								callBack.CallbackFunction(true, chatMsgModelList);
							} else if (callBack != null) {
								callBack.CallbackFunction(false, null);
							}
						} catch (Exception e) {
							if (callBack != null) {
								callBack.CallbackFunction(false, null);
							}
							e.printStackTrace();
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
