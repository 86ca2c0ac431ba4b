/*
 * Opens profile pages in the in-app web view. URLs are built by plain string concatenation onto
 * fixed prefixes, and a userRole parameter is added only when positive.
 */
package ctrip.android.tour.im.utils;

import android.content.Context;

import ctrip.android.view.h5.CtripH5Manager;

public class H5Navigator {

  /**
   * Public and non-final, so other code can reassign the targets. MY_INFO_URL already carries a
   * query, so extra parameters start with &.
   */
  public static String MY_INFO_URL = "https://m.tour.example/webapp/vacations/vtm/myinfo?navBarStyle=white";
  /**
   * Ends in uid=, so the caller's uid is appended directly after it.
   */
  public static String INFO_URL_PREFIX = "https://m.tour.example/webapp/vacations/vtm/info?uid=";

  /**
   * 跳转至个人信息界面
   */
  public static void openMyInfo(Context context, int userRole) {
    // userRole is appended only when positive.
    if (userRole > 0) {
      CtripH5Manager.openUrl(context, MY_INFO_URL + "&userRole=" + userRole, null);
    } else {
      CtripH5Manager.openUrl(context, MY_INFO_URL, null);
    }
  }

  /**
   * 跳转至参与者个人信息界面
   */
  public static void openInfo(Context context, String uid, int bizType, int userRole) {
    // Values are concatenated as given, without URL encoding.
    String url = INFO_URL_PREFIX + uid + "&bizType=" + bizType + "&sourcetype=5&navBarStyle=white";
    // Example: uid 42, bizType 1, userRole 3 gives the prefix, then
    // 42&bizType=1&sourcetype=5&navBarStyle=white&userRole=3.
    if (userRole > 0) {
      url = url + ("&userRole=" + userRole);
    }
    CtripH5Manager.openUrl(context, url, null);
  }

  /**
   * 跳转至群聊参与者个人信息界面
   */
  public static void openInfoWithGroup(Context context, String uid, String channelId, String bizType, int userRole) {
    // Only a positive userRole is appended.
    String url = INFO_URL_PREFIX + uid + "&bizType=" + bizType + "&gid=" + channelId + "&sourcetype=5" +
        "&navBarStyle=white";
    // Same rule as openInfo, but bizType arrives as a String and the channel id is sent as gid.
    if (userRole > 0) {
      url = url + ("&userRole=" + userRole);
    }
    CtripH5Manager.openUrl(context, url, null);
  }
}
