/*
 * Routes tour IM bus paths to chat screens. doDataJob matches the path against fixed route
 * strings, parses the query of the Uri passed as the first argument into a map, and starts a
 * single chat, group chat, robot group chat, message list or test screen with extras copied from
 * that map. splitQueryUseOfficial uses the platform's decoded parameters and drops empty names and
 * values; splitQuery splits the raw query text and serves only the group chat route. The robot
 * routes share countRobotChat as a reentry guard. Exceptions are caught and printed, and the
 * method returns true from some branches and null from the rest.
 */
package ctrip.android.tour.im.bus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import ctrip.android.basebusiness.activity.CtripBaseActivity;
import ctrip.android.basebusiness.db.CTStorage;
import ctrip.android.bus.BusObject;
import ctrip.android.tour.im.activity.CTGroupChatActivity;
import ctrip.android.tour.im.activity.CTRobotGroupActivity;
import ctrip.android.tour.im.activity.CTSingleChatActivity;
import ctrip.android.tour.im.activity.TestRobotActivity;
import ctrip.android.tour.im.ui.LatestActivity;
import ctrip.android.tour.im.utils.LoginHelper;
import ctrip.android.tour.util.abtest.TourABTestUtil;
import ctrip.android.tour.util.implus.IMUtil;
import ctrip.android.view.h5.CtripH5Manager;
import ctrip.android.view.h5.view.H5Container;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class TourIMBusObject extends BusObject {

	private static final String TOUR_GENERAL_CHAT = "tourim/tour_general_chat";
	private static final String TOUR_GROUPCHAT = "tourim/tour_groupchat";
	private static final String TOUR_GROUPCHAT_ROBOT = "tourim/tour_groupchat_robot";
	private static final String TOUR_GROUPCHAT_ROBOT_V2 = "tourim/tour_groupchat_robot_v2";
	private static final String TOUR_GROUPCHAT_ROBOT_URL = "tourim/tour_groupchat_robot_url";
	private static final String TOUR_GROUPCHAT_SCHEME = "tourim/tour_groupchat_scheme";
	private static final String TOUR_CHAT = "tourim/tour_chat";
	private static final String TOUR_CHAT_ROBOT_V2 = "tourim/tour_chat_robot_v2";
	private static final String TOUR_CHAT_ROBOT = "tourim/tour_chat_robot";//机器人问答
	/**
	 * Reentry guard for the robot routes, set to 1 while one is handled and reset to 0 after. A
	 * call that finds it non-zero closes an H5Container caller on the v2 and group robot routes,
	 * and does nothing on the URL and scheme routes. The group robot route clears it inside its UI
	 * runnable; the others clear it on the calling thread.
	 */
	private int countRobotChat = 0;
	private boolean mIsImPlus = true;

	public TourIMBusObject(String objectKey) {
		super(objectKey);
	}

	@Override
	public Object doDataJob(Context context, String path, Object... args) {
		try {
			Uri uri = null;
			// When present, the first argument must be a Uri, or the cast throws and the outer
			// catch makes the call return null. With no arguments uri stays null, and
			// splitQueryUseOfficial then returns an empty map.
			if(args != null && args.length > 0 ){
				uri = (Uri) args[0];
			}
			if (TextUtils.equals(path, TOUR_CHAT)) {
				Map<String, String> querys = splitQueryUseOfficial(uri);
				Intent intent = new Intent(context, CTSingleChatActivity.class);
				String uid = "";
				// IMSdk_ConversationId wins over uid; uid is read only when the conversation id is
				// absent.
				if (querys.containsKey("IMSdk_ConversationId")) {
					uid = querys.get("IMSdk_ConversationId");
					intent.putExtra("event_id", "CtripApp");
				}
				if(TextUtils.isEmpty(uid)){
					uid = querys.get("uid");
				}
				// bizType stays -1 when the parameter is missing or not an integer; that, like an
				// empty uid, ends the route with true and opens nothing.
				Integer bizType = -1;
				try{
					bizType = Integer.parseInt(querys.get("bizType"));
				}catch (Exception e){
					e.printStackTrace();
				}
				if (TextUtils.isEmpty(uid) || bizType == -1) {
					return true;
				}
				// Example: bizType=0 is sent on as 4, while bizType=12 passes through unchanged.
				if(bizType == 0){
					bizType = 4;
				}
				// A chat with the logged-in user is skipped unless uidbak is present, and the uid line below
				// then swaps in uidbak. Example: uid "abc", logged-in user "ABC", uidbak "xyz"
				// opens a chat with "xyz".
				if(LoginHelper.isLoggedIn() && uid.equalsIgnoreCase(LoginHelper.getUserId()) && !querys.containsKey("uidbak")){
					return true;
				}
				if (querys.containsKey("comefrom")) {
					intent.putExtra("comefrom", querys.get("comefrom"));
				}
				if (querys.containsKey("back")) {
					intent.putExtra("back", querys.get("back"));
				}
				if (querys.containsKey("from")) {
					intent.putExtra("chat_from_offline_push", querys.get("from"));
				}
				if (querys.containsKey("nickname")) {
					intent.putExtra("nickname", querys.get("nickname"));
				}
				// The key is always present here, because a missing bizType would have failed to
				// parse and returned above; the extra is the Integer after remapping.
				if (querys.containsKey("bizType")) {
					intent.putExtra("bizType", bizType);
				}

				uid = LoginHelper.getUserId().toLowerCase().equals(uid.toLowerCase()) && querys.containsKey("uidbak") ? querys.get("uidbak") : uid;

				intent.putExtra("uid", uid);
				if (querys.containsKey("homeUrl")) {
					intent.putExtra("homeUrl", querys.get("homeUrl"));
				}
				//顾问卡片
				if (querys.containsKey("isCounselor")) {
					// With isCounselor=1 the card extras are copied, and banner 2 also forwards
					// mateListUrl. Any other isCounselor value sends "0" and drops both the card
					// extras and the banner.
					if ("1".equals(querys.get("isCounselor"))) {
						intent.putExtra("isCounselor", "1");
						if (querys.containsKey("textTitle")) {
							intent.putExtra("textTitle", querys.get("textTitle"));
						}
						if (querys.containsKey("textDesc")) {
							intent.putExtra("textDesc", querys.get("textDesc"));
						}
						if (querys.containsKey("style")) {
							intent.putExtra("style", querys.get("style"));
						}
						if (querys.containsKey("urlAvatar")) {
							intent.putExtra("urlAvatar", querys.get("urlAvatar"));
						}
						if (querys.containsKey("jumpUrl")) {
							intent.putExtra("jumpUrl", querys.get("jumpUrl"));
						}
						if (querys.containsKey("banner")) {
							String banner = querys.get("banner");
							if(banner != null && banner.equals("2")){
								intent.putExtra("mateListUrl", querys.get("mateListUrl"));
                      		}

							intent.putExtra("banner", querys.get("banner"));
						}
					} else {
						intent.putExtra("isCounselor", "0");
					}
				} else {
					// Without isCounselor, banner is still forwarded, and for banner 2 so is
					// mateListUrl.
					if (querys.containsKey("banner")) {
						String banner = querys.get("banner");
						if(banner != null && banner.equals("2")){
							intent.putExtra("mateListUrl", querys.get("mateListUrl"));
						}
						intent.putExtra("banner", banner);
					}
				}
				if (querys.containsKey("gid")) {
					intent.putExtra("gid", querys.get("gid"));
				}
				if (querys.containsKey("channelId")) {
					intent.putExtra("channelId", querys.get("channelId"));
				}
				if (querys.containsKey("orderId")) {
					intent.putExtra("orderId", querys.get("orderId"));
				}
				// event_id is set on every path, so setting it for IMSdk_ConversationId above adds
				// nothing new.
				intent.putExtra("event_id", "CtripApp");
				context.startActivity(intent);
			}else if(TextUtils.equals(path,TOUR_CHAT_ROBOT_V2)){//机器人问答
				// The guard is set and cleared within this one call around startActivity; a call
				// that finds it set closes an H5Container caller instead.
				if (countRobotChat == 0) {
					countRobotChat ++;
					Intent intent = new Intent(context, CTSingleChatActivity.class);
					intent.putExtra("robot", "robot2");
					// The stored URI is read and then removed, so each saved value starts one
					// chat; an absent key gives an empty string.
					String chatUri = CTStorage.getInstance().get("tour", "TOUR_CHAT_ROBOT_V2", "");
					CTStorage.getInstance().remove("tour", "TOUR_CHAT_ROBOT_V2");
					intent.putExtra("Uri", chatUri);
					context.startActivity(intent);
					countRobotChat = 0;
				} else if (context instanceof H5Container) {
					((H5Container) context).finish();
				}
			} else if (TextUtils.equals(path, TOUR_GROUPCHAT_ROBOT)) {
                if(countRobotChat ==0){
                    countRobotChat ++;
					Map<String, String> querys = splitQueryUseOfficial(uri);

					// Unlike the v2 routes, the stored URI is read but left in storage, so later
					// calls get the same value again.
					String chatUri = CTStorage.getInstance().get("tour", "TOUR_GROUPCHAT_ROBOT", "");
					// bizType starts at 1105. Map.get returns null for a missing groupBizType, and
					// the isEmpty check below puts 1105 back.
					String bizType = "1105";
					try {
						bizType = querys.get("groupBizType");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (TextUtils.isEmpty(bizType)) {
						bizType = "1105";
					}
					// Copied into an effectively final local so the runnable can capture it.
					String finalBizType = bizType;
					// The IM call runs only from a CtripBaseActivity, on its UI thread, and the guard
					// is cleared inside that runnable. Any other context only clears the guard.
					if(context instanceof CtripBaseActivity){
						((CtripBaseActivity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								//进入机器人会话
								countRobotChat = 0;
								IMUtil.INSTANCE.callIm(context, "groupchat", chatUri, finalBizType);
							}
						});
					} else {
						countRobotChat = 0;
					}
				} else if(context instanceof H5Container){
                    ((H5Container)context).finish();
                }
			} else if (TextUtils.equals(path, TOUR_GROUPCHAT_ROBOT_URL)) {
				// The guard is set and reset around this route whatever the context, and a call
				// that finds it set does nothing. The IM call runs on the calling thread, not
				// through runOnUiThread.
				if (countRobotChat == 0) {
					countRobotChat++;
				if(context instanceof CtripBaseActivity){
					Map<String, String> querys = splitQueryUseOfficial(uri);
					// splitQueryUseOfficial drops empty values, so groupBizType replaces the 1105
					// default only when it has text.
					String bizType = "1105";
					if(querys.containsKey("groupBizType")){
						bizType = querys.get("groupBizType");
					}
					String chatUri = "";
					if(querys.containsKey("args") && !TextUtils.isEmpty(querys.get("args"))){
						// args holds Base64 (NO_WRAP) text, decoded to the conversation URI string
						// with the platform charset. Text that is not Base64 leaves the URI empty.
						try {
							chatUri = new String(Base64.decode(querys.get("args"), Base64.NO_WRAP));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					IMUtil.INSTANCE.callIm(context, "groupchat", chatUri, bizType);
				}
				countRobotChat = 0;

			}
			} else if (TextUtils.equals(path, TOUR_GROUPCHAT_ROBOT_V2)) {
				if (countRobotChat == 0) {
					countRobotChat++;
					Map<String, String> querys = splitQueryUseOfficial(uri);
					// Reads the same storage key as the group robot route but removes it, so the
					// URI is used once.
					String chatUri = CTStorage.getInstance().get("tour", "TOUR_GROUPCHAT_ROBOT", "");
					CTStorage.getInstance().remove("tour", "TOUR_GROUPCHAT_ROBOT");

					// When groupBizType is absent, Map.get leaves bizType null and that null is
					// sent as the extra.
					String bizType = "";
					try {
						bizType = querys.get("groupBizType");
					} catch (Exception e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(context, CTRobotGroupActivity.class);
					intent.putExtra("uriStr", chatUri);
					intent.putExtra("bizType", bizType);
					context.startActivity(intent);
					countRobotChat = 0;

				} else if (context instanceof H5Container) {
					((H5Container) context).finish();
				}
			} else if (TextUtils.equals(path, TOUR_GROUPCHAT_SCHEME)) {

				// Sends a JSON object holding only IMCode, or {} when IMCode is absent, as the URI
				// string. A call that finds the guard set does nothing.
				if (countRobotChat == 0) {
					countRobotChat++;
					Map<String, String> querys = splitQueryUseOfficial(uri);
					JSONObject jsonObject = new JSONObject();
					try {
						if(querys.containsKey("IMCode")){
							jsonObject.put("IMCode",querys.get("IMCode"));
							
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					Intent intent = new Intent(context, CTRobotGroupActivity.class);
					intent.putExtra("uriStr", jsonObject.toString());
					context.startActivity(intent);
					countRobotChat = 0;
				}
			} else if (TextUtils.equals(path, "tourim/tour_message")) {
				Intent intent = new Intent(context, LatestActivity.class);
				context.startActivity(intent);
			} else if (TextUtils.equals(path, "tourim/tour_message_tab")) {
				// Same screen as tour_message, with the tab flag set to true.
				Intent intent = new Intent(context, LatestActivity.class);
				intent.putExtra("tab", true);
				context.startActivity(intent);
			} else if (TextUtils.equals(path, TOUR_GROUPCHAT)) {
				// This route parses the raw query with splitQuery, so values arrive still
				// percent-encoded and empty values are kept, unlike the other routes.
				System.out.println("tour_groupchat---------->" + uri.getQuery());
				String query = uri.getQuery();
				Map<String, String> querys = splitQuery(query);
				// gid falls back to the gid parameter only when IMSdk_ConversationId is absent or
				// empty.
				String gid = querys.get("IMSdk_ConversationId");
				if(TextUtils.isEmpty(gid) && querys.containsKey("gid")){
					gid = querys.get("gid");
				}
				Integer bizType = -1;
				try{
					// bizType is trimmed before parsing; a missing, blank or non-numeric value
					// leaves -1, and the route returns true without opening anything.
					bizType = Integer.parseInt(querys.get("bizType").trim());
				}catch (Exception e){
					e.printStackTrace();
				}
				if (TextUtils.isEmpty(gid) || bizType == -1) {
					return true;
				}

				// Variant A of this experiment opens the chat through the scheme URL built from
				// the parsed bizType and gid, instead of a native screen.
				if ("A".equals(TourABTestUtil.getABTestResultByExpCode("160927_vag_imsh2"))) {
					CtripH5Manager.openUrl(context, "ctrip://wireless/chat_groupchat?bizType="+bizType+"&gid=" + gid , null);
					return true;
				}
				Intent intent;
				// bizType 1105 and 1115 open the robot group screen with bizType as a String;
				// every other value opens the plain group chat with bizType as an Integer.
				// Example: bizType=1115 opens CTRobotGroupActivity with the extra "1115".
				if (bizType == 1105 || bizType == 1115) {
					intent = new Intent(context, CTRobotGroupActivity.class);
					intent.putExtra("gid", gid);
					intent.putExtra("bizType", bizType + "");
					intent.putExtra("IMSdk_ChatFrom", "1");
				} else {
					intent = new Intent(context, CTGroupChatActivity.class);
					intent.putExtra("gid", gid);
					if (querys.containsKey("from")) {
						intent.putExtra("chat_from_offline_push", querys.get("from"));
					}
					if (querys.containsKey("bizType")) {
						intent.putExtra("bizType", bizType);
					}
					if (querys.containsKey("comefrom")) {
						intent.putExtra("comefrom", querys.get("comefrom"));
					}
					if (querys.containsKey("nickname")) {
						intent.putExtra("nickname", querys.get("nickname"));
					}

				}
				context.startActivity(intent);

				if (context instanceof H5Container) {//链接打开的群聊页需要关闭
					H5Container h5Container = (H5Container) context;
					// The loaded URL is lowercased first, so the joingroup match ignores case;
					// only H5 pages on that path are closed after the chat starts.
					String url = h5Container.h5Fragment.getLoadURL().toLowerCase();
					System.out.println("url--------->" + url + "   " + url.contains("vacations/vtm/joingroup"));
					if (url.contains("vacations/vtm/joingroup")) {
						h5Container.finish();
					}
				}
				return true;
			} else if (TextUtils.equals(path, TOUR_GENERAL_CHAT)) {
				Map<String, String> querys = splitQueryUseOfficial(uri);
				// Conversation type 1 means group and 0 means single; any other value, or none,
				// starts nothing but still returns true.
				String uid = querys.get("IMSdk_ConversationId");
				String bizType = querys.get("IMSdk_BizType");
				String conversationType = querys.get("IMSdk_ConversationType");
				String chatFrom = querys.get("IMSdk_ChatFrom");
				Intent intent;
				if ("1".equals(conversationType)) {
					// Group bizType 1105 or 1115 goes to the robot group screen as the raw String.
					// Any other goes to the group chat as an Integer, with 1001 when it does not
					// parse, which includes a missing value.
					if (!"1105".equals(bizType) && !"1115".equals(bizType)) {
						intent = new Intent(context, CTGroupChatActivity.class);
						intent.putExtra("gid", uid);
						try {
							intent.putExtra("bizType", Integer.valueOf(bizType));
						} catch (Exception e) {
							intent.putExtra("bizType", 1001);
							e.printStackTrace();
						}
					} else {
						intent = new Intent(context, CTRobotGroupActivity.class);
						intent.putExtra("gid", uid);
						intent.putExtra("bizType", bizType);
						intent.putExtra("IMSdk_ChatFrom", chatFrom);
					}
					context.startActivity(intent);
				} else if ("0".equals(conversationType)) {
					intent = new Intent(context, CTSingleChatActivity.class);
					intent.putExtra("uid", uid);
					try {
						intent.putExtra("bizType", Integer.valueOf(bizType));
					} catch (Exception e) {
						// A single chat whose bizType does not parse gets 4, the same value the
						// tour_chat route maps 0 to.
						intent.putExtra("bizType", 4);
						e.printStackTrace();
					}
					intent.putExtra("event_id", "CtripApp");
					context.startActivity(intent);

				}
				return true;
			} else if (TextUtils.equals(path, "tourim/tour_shareinfo_card")) {
				Map<String, String> querys = splitQueryUseOfficial(uri);
				Intent intent = new Intent(context, LatestActivity.class);
				// Opens the message screen in personcard mode; the uid parameter is forwarded
				// under the extra name idname.
				intent.putExtra("type", "personcard");
				if (querys.containsKey("nickname"))
					intent.putExtra("nickname", querys.get("nickname"));
				if (querys.containsKey("avatar"))
					intent.putExtra("avatar", querys.get("avatar"));
				if (querys.containsKey("location"))
					intent.putExtra("location", querys.get("location"));
				if (querys.containsKey("infourl"))
					intent.putExtra("infourl", querys.get("infourl"));
				if (querys.containsKey("uid"))
					intent.putExtra("idname", querys.get("uid"));
				context.startActivity(intent);
			} else if (TextUtils.equals(path, "tourim/test_robot")) {
				// Opens the test form, which handles the login check itself.
				Intent intent = new Intent(context, TestRobotActivity.class);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public Object doURLJob(Context context, String path) {

		return null;
	}


	/**
	 * Reads each name through Uri's decoded accessors, so a repeated name keeps its first value
	 * and a name with an empty value is left out. Example: ?a=1&b=&a=2 gives {a:"1"}. A null or
	 * opaque uri throws inside the try, and the empty map is returned.
	 */
	private Map<String, String> splitQueryUseOfficial(Uri uri) {//使用官方的方式解析
		Map<String, String> queryPairs = new HashMap<String, String>();
		try {
			Set<String> queryNames = uri.getQueryParameterNames();
			for (String name : queryNames) {
				String value = uri.getQueryParameter(name);
				if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
					continue;
				}
				queryPairs.put(name, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return queryPairs;
	}

	/**
	 * Splits on & and then on the first =, leaving text undecoded. Pairs without = are skipped, a
	 * repeated name keeps its last value, and a value may itself contain =. Example: gid=7&x&k=a=b
	 * gives {gid:"7", k:"a=b"}. A null query throws, and the caller's outer catch absorbs it.
	 */
	private Map<String, String> splitQuery(String query) {

		Map<String, String> queryPairs = new HashMap<String, String>();
		String[] pairs = query.split("&");
		if (pairs != null && pairs.length > 0) {
			int index;
			for (int i = 0; i < pairs.length; i++) {
				String name;
				String value;
				String pair = pairs[i];
				index = pair.indexOf("=");
				if (index != -1) {
					name = pair.substring(0, index);
					value = pair.substring(index + 1, pair.length());
					queryPairs.put(name, value);
				}
			}
		}
		return queryPairs;
	}

	@Override
	public void doAsyncDataJob(Context context, String path, AsyncCallResultListener callBackListener, Object... args) {

	}

	@Override
	public void doAsyncURLJob(Context context, String path, AsyncCallResultListener callBackListener) {
	}

}
