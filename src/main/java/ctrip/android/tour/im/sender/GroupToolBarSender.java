/*
 * Loads the toolbar items for an IM group and passes them to the caller as a list of ToolBarDTO.
 * getInstance stores the group id on one shared instance. buildBody adds that id, the current user
 * id and an A/B test result, and requestToolBar posts the body. The response's "toolBar" field is
 * parsed by parseToolBars; an empty value, bad data or a transport failure reports (false, null).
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
import ctrip.android.tour.im.model.ToolBarDTO;
import ctrip.android.tour.im.utils.LoginHelper;
import ctrip.android.tour.util.abtest.TourABTestUtil;
import ctrip.android.tour.util.log.CTTourLogUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupToolBarSender extends BaseSend {

	private static GroupToolBarSender instance = null;

	public static GroupToolBarSender getInstance(String groupId) {
		if (instance == null) {
			if (instance == null) {
				instance = new GroupToolBarSender();
			}
		}
		instance.groupId = groupId;

		return instance;
	}

	/**
	 * Last request handle from the manager, replaced each time requestToolBar runs.
	 */
	private CTHTTPRequest request;
	private String groupId;

	private GroupToolBarSender() {

	}

	private String buildBody() {
		JSONObject object = buildBaseJSONRequest();
		try {
			object.put("head", SOABodyHeadHelper.buildRequestHead(null));
			object.put("imGroupId", groupId);
			object.put("uid", LoginHelper.getUserId());
			// The server receives the A/B test result for this experiment code as it stands when
			// the body is built.
			object.put("abTest", TourABTestUtil.getABTestResultByExpCode("180403_vag_drxda"));
		} catch (JSONException e) {
		}
		return object.toString();
	}

	public void requestToolBar(final CallBackObject callBack) {

		request = TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM,
				RequestUrlsEnum.IndexVtmImGetGroupToolBar, buildBody(), new TourHttpCallBack() {

					@Override
					public void onResponse(String responseString) {
						try {
							JSONObject object = new JSONObject(responseString);
							// getString throws when "toolBar" is missing, and the catch then
							// reports (false, null).
							String toolBarJson = object.getString("toolBar");
							// An empty string or "[]" reports (false, null). A non-empty string
							// that parses to null or to an empty list fires no callback at all.
							if (!TextUtils.isEmpty(toolBarJson) && !toolBarJson.equals("[]")) {
								ArrayList<ToolBarDTO> toolBarDTOs = parseToolBars(toolBarJson);
								if (toolBarDTOs != null && toolBarDTOs.size() > 0) {
									if (callBack != null) {
										callBack.CallbackFunction(true, toolBarDTOs);
									}
								}
							} else {
								if (callBack != null) {
									callBack.CallbackFunction(false, null);
								}
							}
						} catch (Exception e) {
							if (callBack != null) {
								callBack.CallbackFunction(false, null);
							}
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

	// 解析群工具栏
	public ArrayList<ToolBarDTO> parseToolBars(String responseString) {
		ArrayList<ToolBarDTO> toolBarDTOList = null;
		try {
			// fastjson errors are swallowed here, and the method returns null, which the caller
			// treats as having no items.
			toolBarDTOList = (ArrayList<ToolBarDTO>) JSON.parseArray(responseString, ToolBarDTO.class);

		} catch (Exception e) {
		}
		return toolBarDTOList;
	}
}
