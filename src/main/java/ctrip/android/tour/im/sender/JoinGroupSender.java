/*
 * Applies for a user to join a group. The body carries the user id, the group id, a shared-group
 * flag set to true and an order id of 0. Callers construct a sender with both ids, and each
 * instance keeps its own ids rather than sharing them through a singleton. The server's "Status"
 * flag becomes the callback result, and a transport failure reports (false, null).
 */
package ctrip.android.tour.im.sender;

import ctrip.android.http.SOABodyHeadHelper;
import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinGroupSender extends BaseSend {

	private static JoinGroupSender instance = null;

	private static String tag = "sampleuser";
	private String uid;
	private String groupId;

	public JoinGroupSender(String uid, String groupId) {
		this.uid = uid;
		this.groupId = groupId;
	}

	private String buildBody() {
		JSONObject object = buildBaseJSONRequest();
		try {
			object.put("head", SOABodyHeadHelper.buildRequestHead(null));
			object.put("UID", uid);
			object.put("Gid", groupId);
			object.put("IsSharedGroup", true);
			object.put("OrderId", 0);
		} catch (JSONException e) {
		}
		return object.toString();
	}

	public void requestJoin(final CallBackObject callBack) {
		TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM,
				RequestUrlsEnum.IndexApplyJoinGroup, buildBody(), new TourHttpCallBack() {

					@Override
					public void onResponse(String responseString) {
						// The raw response is printed to standard output before it is parsed.
						System.out.println("responseString---------->" + responseString);
						try {
							JSONObject object = new JSONObject(responseString);
							// The result is the response's "Status" flag. Bad JSON or a missing
							// flag is printed and reported as (false, null).
							boolean status = object.getBoolean("Status");
							callBack.CallbackFunction(status, null);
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
