/*
 * Loads the list of suggested questions for the IM menu. createWithParams merges the caller's
 * arguments with values parsed from an order-info JSON string and writes them onto one shared
 * static instance. requestMenuQuestions builds the body from those fields, converting whichever
 * destination source is present into {destinationID, sourceType} objects, and posts it.
 * parseMenuList turns the reply's menuList array into a single type-53 container item: its
 * sub-menu list holds the top-level entries, and each entry carries its own parsed sub-menu list.
 * The callback gets true with that item, or false with null on any failure.
 */
package ctrip.android.tour.im.sender;

import android.text.TextUtils;

import ctrip.android.httpv2.CTHTTPRequest;
import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;
import ctrip.android.tour.im.model.DestinationDTO;
import ctrip.android.tour.im.model.MenuInfoDTO;
import ctrip.android.tour.im.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuQuestionQuery extends BaseSend {

	private static MenuQuestionQuery instance = null;

	private CTHTTPRequest request;
	private List<DestinationDTO> destinations = null;
	private String sessionId;
	private String destinationIdList;
	private String destinationListJson;
	private int productId;
	private int productLine;
	private int scene;
	private int orderId;
	private int orderStatus;

	private MenuQuestionQuery() {
	}

	/**
	 * A productLine or scene of 0 means "read it from orderInfo". A non-empty destinationListJson
	 * other than "[]" takes priority over the order's destination id list.
	 */
	public static MenuQuestionQuery createWithParams(
			String orderInfo,
			int productLine, int scene,
			String destinationListJson,
			String sessionId,
			int productId) {
		if (instance == null) {
			instance = new MenuQuestionQuery();
		}

		instance.destinations = new ArrayList<DestinationDTO>();

		JSONObject jsonObjectOrderInfo = null;
		try {
			jsonObjectOrderInfo = new JSONObject(orderInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		//destination
		if (!TextUtils.isEmpty(destinationListJson) && !"[]".equals(destinationListJson)) {
			instance.destinationListJson = destinationListJson;
		} else {
			// The instance is shared, so this is cleared here; otherwise a list from an earlier
			// call would still be sent with this request.
			instance.destinationListJson = null;
			try {
				// The order info may carry the id list under "destinationIdList" or
				// "destnationIdList". The second key is tried when the first is empty or missing,
				// and the result is "" if neither is present.
				instance.destinationIdList = jsonObjectOrderInfo.getString("destinationIdList");
				if (TextUtils.isEmpty(instance.destinationIdList))
					instance.destinationIdList = jsonObjectOrderInfo.getString("destnationIdList");
			} catch (Exception e) {
				e.printStackTrace();
				instance.destinationIdList = "";
				try {
					instance.destinationIdList = jsonObjectOrderInfo.getString("destnationIdList");
				} catch (Exception e2) {
					e2.printStackTrace();
					instance.destinationIdList = "";
				}
			}
		}

		// Example: productLine 0 with orderInfo {"productLine":4} stores 4. If the key is missing
		// or not numeric, 0 is stored.
		if (productLine == 0) {
			try {
				instance.productLine = jsonObjectOrderInfo.getInt("productLine");
			} catch (Exception e) {
				e.printStackTrace();
				instance.productLine = 0;
			}
		} else {
			instance.productLine = productLine;
		}

		if (scene == 0) {
			try {
				instance.scene = jsonObjectOrderInfo.getInt("scene");
			} catch (Exception e) {
				e.printStackTrace();
				instance.scene = 0;
			}
		} else {
			instance.scene = scene;
		}

		try {
			// A missing or non-numeric orderID leaves 0. The same fallback applies to orderStatus
			// below.
			instance.orderId = jsonObjectOrderInfo.getInt("orderID");
		} catch (Exception e) {
			e.printStackTrace();
			instance.orderId = 0;
		}

		try {
			instance.orderStatus = jsonObjectOrderInfo.getInt("orderStatus");
		} catch (Exception e) {
			e.printStackTrace();
			instance.orderStatus = 0;
		}

		instance.sessionId = sessionId;
		instance.productId = productId;
		return instance;
	}

	/**
	 * Any exception inside the try stops adding fields, but the partial body is still returned.
	 * For example, a non-numeric id drops destinations, paging, orderStatus and productId. No
	 * destination ids at all sends an empty destinations list.
	 */
	private String buildRequestBody() {
		// The base body from BaseSend is keyed by sessionId.
		JSONObject jsonObject = super.buildBaseJSONRequest(sessionId);
		try {
			jsonObject.put("productLine", productLine);
			jsonObject.put("scene", scene);

			JSONArray jsonArrayDestinationId = new JSONArray();

			// Objects in destinationListJson supply capitalised DestinationID and SourceType,
			// which are copied under lower-case keys. The plain id list is used only when there is
			// no such list.
			if (!TextUtils.isEmpty(destinationListJson) && !destinationListJson.equals("[]")) {
				JSONArray jsonArray = new JSONArray(destinationListJson);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObjectDestination = jsonArray.getJSONObject(i);
					JSONObject jsonObjectData = new JSONObject();
					jsonObjectData.put("destinationID", jsonObjectDestination.getInt("DestinationID"));
					jsonObjectData.put("sourceType", jsonObjectDestination.getInt("SourceType"));
					jsonArrayDestinationId.put(jsonObjectData);
				}
			} else if (!TextUtils.isEmpty(destinationIdList)) {
				// Each plain id gets sourceType 2, and empty entries are skipped. For example,
				// [12,"",34] yields
				// [{destinationID:12,sourceType:2},{destinationID:34,sourceType:2}].
				JSONArray destinationIds = new JSONArray(destinationIdList);
				for (int j = 0; j < destinationIds.length(); j++) {
					JSONObject jsonObjectData = new JSONObject();
					String destinationId = destinationIds.get(j).toString();
					if (!TextUtils.isEmpty(destinationId)) {
						jsonObjectData.put("destinationID", Integer.valueOf(destinationId));
						jsonObjectData.put("sourceType", 2);
						System.out.println("m--------->" + destinationId);
						jsonArrayDestinationId.put(jsonObjectData);
					}
				}
			}

			System.out.println("destinations------------>" + jsonArrayDestinationId.toString());
			jsonObject.put("destinations", jsonArrayDestinationId);

			// Always requests the first page, with 10 items per page.
			jsonObject.put("pageIndex", 0);
			jsonObject.put("pageSize", 10);
			jsonObject.put("orderStatus", orderStatus);
			jsonObject.put("productId", productId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * 解析
	 */
	public MenuInfoDTO parseMenuList(String jsonArrayMenuList) {
		// Returns null when the input is not a JSON array or is empty. It also returns null when
		// any element fails to parse, because the catch discards the whole list, so one bad entry
		// drops every menu.
		MenuInfoDTO menuInfo = null;
		List<MenuInfoDTO> menuList = new ArrayList<MenuInfoDTO>();
		try {
			JSONArray jsonArray = new JSONArray(jsonArrayMenuList);
			for (int i = 0; i < jsonArray.length(); i++) {
				String json = jsonArray.getJSONObject(i).toString();
				MenuInfoDTO menuInfoLeft = parseMenuInfo(json);
				//处理子菜单
				String subMenuListString = CommonUtils.getJsonString(json, "subMenuList");
				List<MenuInfoDTO> subMenuListLeft = new ArrayList<MenuInfoDTO>();
				if (!TextUtils.isEmpty(subMenuListString) && !subMenuListString.equals("[]")) {
					JSONArray subMenuList = new JSONArray(subMenuListString);
					if (subMenuList.length() > 0) {
						for (int j = 0; j < subMenuList.length(); j++) {
							String jsonSub = subMenuList.getJSONObject(j).toString();
							MenuInfoDTO subMenuInfo = parseMenuInfo(jsonSub);
							subMenuListLeft.add(subMenuInfo);
						}
					}
				}
				menuInfoLeft.setSubMenuList(subMenuListLeft);
				menuList.add(menuInfoLeft);
			}
		} catch (Exception e) {
			e.printStackTrace();
			menuList = null;
		}

		if (menuList != null && menuList.size() > 0) {
			menuInfo = new MenuInfoDTO();
			// The wrapper has a fixed prompt title and the current time. The real entries sit in
			// its sub-menu list.
			menuInfo.setType(53);
			menuInfo.setTime(System.currentTimeMillis());
			menuInfo.setTitle("遇到问题别慌,你想要的,下面都有~快点击下面的问题找到你想要的答案吧~(*^_^*)");
			menuInfo.setSubMenuList(menuList);
		}
		return menuInfo;
	}

	/**
	 * parse of MenuInfo
	 */
	private MenuInfoDTO parseMenuInfo(String string) {
		// Copies seven fields by exact, case-sensitive key names; for example, the IM code is read
		// from "iMCode".
		MenuInfoDTO menuInfo = new MenuInfoDTO();
		menuInfo.setMenuID(CommonUtils.getJsonLong(string, "menuID"));
		menuInfo.setProductLine(CommonUtils.getJsonInt(string, "productLine"));
		menuInfo.setScene(CommonUtils.getJsonInt(string, "scene"));
		menuInfo.setArtificialFlag(CommonUtils.getJsonInt(string, "artificialFlag"));
		menuInfo.setQuestion(CommonUtils.getJsonString(string, "question"));
		menuInfo.setMenuLevel(CommonUtils.getJsonInt(string, "menuLevel"));
		menuInfo.setIMCode(CommonUtils.getJsonString(string, "iMCode"));
		return menuInfo;
	}

	public void requestMenuQuestions(final CallBackObject callback) {
		// The body is built now, from the fields set by the latest createWithParams call.
		request = TourServerSenderManager.asyncPostWithTimeout(
				TourSenderModuleCode.TOUR_NATIVE_IM, RequestUrlsEnum.IndexQueryMenuQuestions, buildRequestBody(),
				new TourHttpCallBack() {

					@Override
					public void onFailure(TourHttpFailure tourHttpFailure) {
						if (callback != null) {
							callback.CallbackFunction(false, null);
						}
					}

					@Override
					public void onResponse(String responseString) {
						try {
							System.out.println("responseString---------->" + responseString);
							JSONObject jsonObject = new JSONObject(responseString);
							// A reply without isSuccess or menuList throws into the catch, which
							// reports false with null.
							if (jsonObject.getBoolean("isSuccess")) {
								String respMenuListString = jsonObject
										.getString("menuList");
								MenuInfoDTO menuInfo = parseMenuList(respMenuListString);
								// Success needs both a true isSuccess and a non-null result from
								// parseMenuList, so an empty menu list is reported as false.
								if (callback != null && menuInfo != null) {
									callback.CallbackFunction(true, menuInfo);
								} else {
									callback.CallbackFunction(false, null);
								}
							} else {
								callback.CallbackFunction(false, null);
							}
						} catch (Exception e) {
							if (callback != null) {
								callback.CallbackFunction(false, null);
							}
							e.printStackTrace();
						}
					}
				});

	}
}
