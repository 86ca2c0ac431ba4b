package ctrip.android.tour.im.utils;

import android.content.Context;

import ctrip.android.view.h5.CtripH5Manager;

public class H5Navigator {

  public static String MY_INFO_URL = "https://m.tour.example/webapp/vacations/vtm/myinfo?navBarStyle=white";
  public static String INFO_URL_PREFIX = "https://m.tour.example/webapp/vacations/vtm/info?uid=";

  /**
   * 跳转至个人信息界面
   */
  public static void openMyInfo(Context context, int bizType) {
    // userRole is appended only for a positive bizType.
    if (bizType > 0) {
      CtripH5Manager.openUrl(context, MY_INFO_URL + "&userRole=" + bizType, null);
    } else {
      CtripH5Manager.openUrl(context, MY_INFO_URL, null);
    }
  }

  /**
   * 跳转至参与者个人信息界面
   */
  public static void openInfo(Context context, String uid, int isChat, int bizType) {
    // Values are concatenated as given, without URL encoding. isChat fills the bizType query
    // parameter and bizType fills userRole.
    String url = INFO_URL_PREFIX + uid + "&bizType=" + isChat + "&sourcetype=5&navBarStyle=white";
    if (bizType > 0) {
      url = url + ("&userRole=" + bizType);
    }
    CtripH5Manager.openUrl(context, url, null);
  }

  /**
   * 跳转至群聊参与者个人信息界面
   */
  public static void openInfoWithGroup(Context context, String uid, String channelId, String bizType, int bizType2) {
    // The string bizType fills the bizType parameter, and only a positive bizType2 adds userRole.
    String url = INFO_URL_PREFIX + uid + "&bizType=" + bizType + "&gid=" + channelId + "&sourcetype=5" +
        "&navBarStyle=white";
    if (bizType2 > 0) {
      url = url + ("&userRole=" + bizType2);
    }
    CtripH5Manager.openUrl(context, url, null);
  }
}
