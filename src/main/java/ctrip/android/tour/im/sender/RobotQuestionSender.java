/*
 * Sends a free-text question to the robot service. createWithParams writes the question, ask
 * count, context JSON, chat type, product line, page source and dialog id onto one shared static
 * instance. requestQuestion builds the body from those fields and posts it. When the reply's
 * ResponseStatus.Ack is "Success" in any letter case, the callback receives true and the raw
 * response string. Otherwise it receives false and a type-52 MenuInfoDTO titled with a random
 * apology line. The payload type depends on the flag, so callers must check the flag before
 * casting.
 */
package ctrip.android.tour.im.sender;

import android.text.TextUtils;

import ctrip.android.service.clientinfo.ClientID;
import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;
import ctrip.android.tour.im.model.MenuInfoDTO;
import ctrip.android.tour.im.utils.CommonUtils;
import ctrip.android.tour.im.utils.LoginHelper;
import ctrip.android.tour.util.log.CTTourLogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RobotQuestionSender extends BaseSend {

	private static RobotQuestionSender instance = null;
	private String question;
	private int askTimes;
	private String contextJson;
	private String chatType;
	private int pageSource;
	private int productLine;
	private String dialogId;

	private RobotQuestionSender() {
	}

	/**
	 * Every call overwrites the fields of the same instance, and the body is built only when
	 * requestQuestion runs.
	 */
	public static RobotQuestionSender createWithParams(String question, int askTimes, String contextJson, String chatType, int productLine, int pageSource, String dialogId) {
		if (instance == null && instance == null) {
			instance = new RobotQuestionSender();
		}
		instance.question = question;
		instance.askTimes = askTimes;
		instance.contextJson = contextJson;
		instance.productLine = productLine;
		instance.pageSource = pageSource;
		instance.chatType = chatType;
		instance.dialogId = dialogId;
		return instance;
	}

	private String buildRequestBody() {
		// dialogId serves both as the tag for the base body and as the explicit "dialogId" field
		// below.
		JSONObject jsonObject = super.buildBaseJSONRequest(dialogId);
		try {
			// Only chatType "robot2" uses the values passed in. Any other type, including null,
			// reads them from contextJson, and contextJson's "scene" goes out as pageSource. For
			// example, {"scene":3,"productLine":2} sends pageSource 3 and productLine 2.
			if (!TextUtils.isEmpty(chatType) && chatType.equals("robot2")) {
				jsonObject.put("pageSource", pageSource);
				jsonObject.put("productLine", productLine);
			} else {
				jsonObject.put("pageSource", CommonUtils.getJsonInt(contextJson, "scene"));
				jsonObject.put("productLine", CommonUtils.getJsonInt(contextJson, "productLine"));
			}

			jsonObject.put("question", question);
			// The user id and client id are read when the body is built, that is, when
			// requestQuestion is called.
			jsonObject.put("uid", LoginHelper.getUserId());
			jsonObject.put("cid", ClientID.getClientID());
			jsonObject.put("dialogId", dialogId);
			jsonObject.put("askTimes", askTimes);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	public void requestQuestion(final CallBackObject callback) {
		TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM, RequestUrlsEnum.IndexQuestionWithTransferFlag, buildRequestBody(),
				new TourHttpCallBack() {

					@Override
					public void onFailure(TourHttpFailure tourHttpFailure) {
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
							JSONObject jsonObject = new JSONObject(responseString);
							// ResponseStatus is taken as a string and Ack is pulled out of it. A
							// reply without ResponseStatus throws into the catch and yields the
							// apology item.
							String ResponseStatus = jsonObject.getString("ResponseStatus");
							if ("Success".equalsIgnoreCase(CommonUtils.getJsonString(ResponseStatus, "Ack"))) {
								if (callback != null) {
									// The whole unparsed response string is passed on, so the
									// caller parses the answer itself.
									callback.CallbackFunction(true, responseString);
								}
							} else if (callback != null) {
								MenuInfoDTO menuInfo = new MenuInfoDTO();

								menuInfo.setType(52);
								menuInfo.setTitle(randomApologyText());
								menuInfo.setTime(System.currentTimeMillis());

								callback.CallbackFunction(false, menuInfo);
							}
						} catch (Exception e) {
							// Parse errors are logged under the tag "TAG" before the apology item
							// is sent.
							CTTourLogUtil.e("TAG", "解析失败---------->" + e.toString());
							if (callback != null) {
								MenuInfoDTO menuInfo = new MenuInfoDTO();

								menuInfo.setType(52);
								menuInfo.setTitle(randomApologyText());
								menuInfo.setTime(System.currentTimeMillis());

								callback.CallbackFunction(false, menuInfo);
							}
						}
					}
				});
	}

	/**
	 * 随机道歉
	 */
	private String randomApologyText() {
		List<String> apologyList = new ArrayList<String>();
		apologyList.add("( ＊＿＊ )我作为一个机器人，居然连问题都看不懂，我不要活啦~");
		apologyList.add("没懂哎，好囧~可以换个问法不");
		apologyList.add("不嗨森，为什么我看不懂，主人可以换个问法么");
		apologyList.add("(☆＿☆) 亲爱的，游游还看不懂呢，您可以换个问法不");
		apologyList.add("风太大，闪了耳朵了耶，小主再给我描述一遍好不？");

		int randomIndex;
		try {
			// The same five lines and index range as in MenuAnswerSender: (int)(Math.random() * 5)
			// is always in 0 to 4.
			randomIndex = (int)(Math.random() * 5);
		} catch (Exception e) {
			randomIndex = 0;
			e.printStackTrace();
		}
		return apologyList.get(randomIndex);
	}

}
