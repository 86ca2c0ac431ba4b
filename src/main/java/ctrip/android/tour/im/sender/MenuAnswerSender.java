/*
 * Fetches the answer for one chosen menu entry. createWithParams writes the menu id, the orderID
 * parsed from an order-info JSON string, and a request tag onto one shared static instance.
 * requestMenuAnswer then builds the JSON body from those fields and posts it asynchronously. A
 * non-empty "content" in a successful reply becomes the title of a type-52 MenuInfoDTO passed to
 * the callback with true. Other outcomes pass a type-52 item titled with a random apology line,
 * with false. Each createWithParams call overwrites the same instance, so the values sent are the
 * ones from the latest call before requestMenuAnswer.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MenuAnswerSender extends BaseSend {

	private static MenuAnswerSender instance = null;
	private CTHTTPRequest request;
	private List<DestinationDTO> destinations = null;
	private String requestTag;
	private long menuId, orderId;

	private MenuAnswerSender() {
	}

	/**
	 * Always returns the same static instance with its fields replaced, so a caller must call
	 * requestMenuAnswer before any other createWithParams call changes the values.
	 */
	public static MenuAnswerSender createWithParams(String orderInfo, long menuId, String requestTag) {
		if (instance == null) {
			instance = new MenuAnswerSender();
		}
		instance.menuId = menuId;
		JSONObject jsonObjectOrderInfo = null;
		try {
			jsonObjectOrderInfo = new JSONObject(orderInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// orderId falls back to 0 when orderInfo is not valid JSON or has no numeric orderID. On
		// Android, getLong also accepts a numeric string, so {"orderID":"123"} gives 123.
		try {
			instance.orderId = jsonObjectOrderInfo.getLong("orderID");
		} catch (Exception e) {
			e.printStackTrace();
			instance.orderId = 0;
		}

		instance.requestTag = requestTag;
		return instance;
	}

	private String buildRequestBody() {
		// Starts from the base body that BaseSend builds for requestTag, then adds the two ids
		// from the latest createWithParams call.
		JSONObject jsonObject = super.buildBaseJSONRequest(requestTag);
		try {

			jsonObject.put("orderID", orderId);
			jsonObject.put("menuId", menuId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	public void requestMenuAnswer(final CallBackObject callback) {
		// The body is built here, at request time, from the fields as they stand now. The returned
		// handle is kept in request.
		request = TourServerSenderManager.asyncPostWithTimeout(
				TourSenderModuleCode.TOUR_NATIVE_IM, RequestUrlsEnum.IndexQueryMenuAnswer, buildRequestBody(),
				new TourHttpCallBack() {

					@Override
					public void onFailure(TourHttpFailure tourHttpFailure) {
						// Even a transport failure gives the callback a displayable item: a
						// type-52 entry with an apology title and the current time.
						if (callback != null) {
							MenuInfoDTO menuInfo = new MenuInfoDTO();

							menuInfo.setType(52);
							menuInfo.setTitle(randomApologyText());
							menuInfo.setTime(System.currentTimeMillis());

							callback.CallbackFunction(false, menuInfo);
						}
					}

					@Override
					public void onResponse(String responseString) {
						try {
							System.out.println("responseString---------->" + responseString);
							JSONObject jsonObject = new JSONObject(responseString);
							// A reply without isSuccess or content throws, and the catch below
							// sends the same apology item, so every parse failure reports false.
							if (jsonObject.getBoolean("isSuccess")) {
								String content = jsonObject
										.getString("content");
								// A successful reply with empty content counts as a failure.
								if (!TextUtils.isEmpty(content)) {
									MenuInfoDTO menuInfo = new MenuInfoDTO();
									menuInfo.setType(52);
									menuInfo.setTitle(content);
									menuInfo.setTime(System.currentTimeMillis());

									callback.CallbackFunction(true, menuInfo);
								} else {
									MenuInfoDTO menuInfo = new MenuInfoDTO();

									menuInfo.setType(52);
									menuInfo.setTitle(randomApologyText());
									menuInfo.setTime(System.currentTimeMillis());

									callback.CallbackFunction(false, menuInfo);
								}
							} else {
								MenuInfoDTO menuInfo = new MenuInfoDTO();

								menuInfo.setType(52);
								menuInfo.setTitle(randomApologyText());
								menuInfo.setTime(System.currentTimeMillis());

								callback.CallbackFunction(false, menuInfo);
							}
						} catch (Exception e) {
							if (callback != null) {
								MenuInfoDTO menuInfo = new MenuInfoDTO();

								menuInfo.setType(52);
								menuInfo.setTitle(randomApologyText());
								menuInfo.setTime(System.currentTimeMillis());

								callback.CallbackFunction(false, menuInfo);
							}
							e.printStackTrace();
						}
					}
				});

	}

	private String randomApologyText() {
		List<String> apologyList = new ArrayList<String>();
		apologyList.add("( ＊＿＊ )我作为一个机器人，居然连问题都看不懂，我不要活啦~");
		apologyList.add("没懂哎，好囧~可以换个问法不");
		apologyList.add("不嗨森，为什么我看不懂，主人可以换个问法么");
		apologyList.add("(☆＿☆) 亲爱的，游游还看不懂呢，您可以换个问法不");
		apologyList.add("风太大，闪了耳朵了耶，小主再给我描述一遍好不？");

		int randomIndex;
		try {
			// Math.random() is in [0, 1), so the index is 0 to 4, one per line above. For example,
			// 0.73 * 5 = 3.65 truncates to 3, the fourth line.
			randomIndex = (int)(Math.random() * 5);
		} catch (Exception e) {
			randomIndex = 0;
			e.printStackTrace();
		}
		return apologyList.get(randomIndex);
	}
}
