/*
 * Static helpers for the tour IM screens. They look up users and group members through the IM SDK
 * services, open or join group chats, and show call, exit and confirm dialogs. They also turn
 * links and long digit runs in chat text into tappable spans, fill a chat-source card from a
 * session-source model, read single fields out of JSON strings, gray out bitmaps, log unsubscribe
 * traces and parse URI queries. Phone spans lead into showCallDialog, which adds an IMCallFragment
 * that dials when the dialog's positive button is pressed. Most methods catch exceptions, print
 * them, and fall back to null, empty or zero results.
 */
package ctrip.android.tour.im.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ctrip.android.basebusiness.activity.CtripBaseActivity;
import ctrip.android.basebusiness.env.Env;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.user.IMUserService;
import ctrip.android.tour.business.component.LeftSlidingMenu;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.im.activity.CTGroupChatActivity;
import ctrip.android.tour.im.sender.JoinGroupSender;
import ctrip.android.tour.im.model.VtmImChatSessionSourceGetInfo;
import ctrip.android.tour.im.popup.CustomDialog;
import ctrip.android.tour.util.TourTrackUtil;
import ctrip.android.view.h5.CtripH5Manager;
import ctrip.base.component.CtripBaseApplication;
import ctrip.base.component.dialog.CtripDialogExchangeModel;
import ctrip.base.component.dialog.CtripDialogManager;
import ctrip.base.component.dialog.CtripDialogType;
import ctrip.base.component.dialog.CtripHandleDialogFragmentEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CommonUtils {
    public static int counter = 0;

    /**
     * Asks the IM SDK user service for the info of one IM code. Any exception thrown by the
     * service lookup or the query is printed and swallowed, so the result is null on failure and
     * callers must check it.
     */
    public static IMUserInfo getUserInfo(String IMCode) {
        IMUserInfo userInfo = null;
        try {
            userInfo = ((IMUserService)IMSDK.getService(IMUserService.class)).userInfo(IMCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userInfo;
    }

    /**
     * The arguments are passed to groupMember in the order group id, then IM code, the reverse of
     * this method's parameters. Any exception gives null.
     */
    public static IMGroupMember getGroupMember(String IMCode, String gid) {
        IMGroupMember imGroupMember = null;
        try {
            imGroupMember = ((IMGroupService)IMSDK.getService(IMGroupService.class)).groupMember(gid, IMCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imGroupMember;
    }

    /**
     * Builds an execute-type dialog whose body text is the number and whose button labels come
     * from string resources, then shows it. The fragment created here receives the dialog's button
     * callbacks, so a positive press goes to IMCallFragment.onPositiveBtnClick with this number.
     */
    public static void showCallDialog(CtripBaseActivity activity, String number) {
        CtripDialogExchangeModel.CtripDialogExchangeModelBuilder builder = new CtripDialogExchangeModel.CtripDialogExchangeModelBuilder(CtripDialogType.EXCUTE,
                "voip_common_dialog");
        builder.setPostiveText(activity.getString(1678245902)).setDialogContext(number).setNegativeText(activity.getString(1678245905));
        builder.setBussinessCancleable(true).setBackable(false).setSpaceable(false);
        IMCallFragment tmpFragment = new IMCallFragment();
        tmpFragment.setCallNumber(number);

        // The fragment is added without a container, so it has no view and exists only to receive
        // callbacks. commitAllowingStateLoss lets the add go through even after the activity has
        // saved its state, instead of throwing.
        activity.getSupportFragmentManager().beginTransaction().add(tmpFragment, "work").commitAllowingStateLoss();
        // The same fragment is passed as the event handler. It has to be created and given the
        // number before this call, or a positive press would dial an unset number.
        CtripDialogManager.showDialogFragment(activity.getSupportFragmentManager(), builder.creat(), tmpFragment, activity);
    }


    /**
     * Has three outcomes. If leavegroupid is non-empty and equals gid, it only shows the
     * already-in-group toast; for example, "g1" and "g1" give the toast. Otherwise, if imCode is
     * already in gid, the group chat activity opens directly with gid and nickname. If not, a
     * confirm dialog asks to join, and the chat opens only after the join request succeeds.
     */
    public static void enterGroupChat(final Activity activity, String leavegroupid, final String gid, final String imCode, final String nickname) {
        if (!TextUtils.isEmpty(leavegroupid) && leavegroupid.equals(gid)) {
            Toast.makeText(activity, "您已在当前群...", Toast.LENGTH_SHORT).show();
        } else {
            IMGroupService imGroupService = (IMGroupService) IMSDK.getService(IMGroupService.class);
            // The membership check is a direct, synchronous call to the group service. An empty
            // leavegroupid always skips the toast and reaches this check.
            boolean inGroup = imGroupService.isInGroup(gid, imCode);

            System.out.println("judgeBean--------->" + inGroup);

            if (inGroup) {
                Intent intent = new Intent(activity, CTGroupChatActivity.class);
                intent.putExtra("gid", gid);
                intent.putExtra("nickname", nickname);
                activity.startActivity(intent);
            } else {
                CustomDialog.Builder builder = new CustomDialog.Builder(activity);
                builder.setMessage("是否加入该群");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        JoinGroupSender sender = new JoinGroupSender(imCode, gid);
                        // The failure toast is posted through runOnUiThread so that it can be
                        // shown even if the callback arrives off the main thread. The success
                        // branch starts the activity directly from the callback, with the same
                        // extras as the already-a-member path.
                        sender.requestJoin(new BaseSend.CallBackObject() {
                            @Override
                            public void CallbackFunction(
                                    boolean isSuccess,
                                    Object Obj) {
                                if (isSuccess) {
                                    Intent intent = new Intent(activity, CTGroupChatActivity.class);
                                    intent.putExtra("gid", gid);
                                    intent.putExtra("nickname", nickname);
                                    activity.startActivity(intent);
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity, "加群失败,请重试...", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
                builder.create().show();
            }
        }
    }

    // 链接优先；没有链接时才标记电话号码
    public static void linkifyText(Context context, TextView textView, String msg) {
        // Spans are set on a copy of the message, and the copy is put into the TextView at the
        // end. Both matchers run over the original string, so span offsets line up with the text
        // shown.
        SpannableString textSpanMessage = new SpannableString(msg);
        // Matches any run of five or more digits and takes the whole run greedily. "call
        // 4000123456" marks all ten digits, while "room 1234" marks nothing.
        Pattern phonePattern = Pattern.compile("\\d{5}(\\d)*");
        Pattern urlPattern = Pattern.compile("([H|h][T|t][T|t][P|p][S|s]?|[W|w]{3}\\.)[^ ]*");
        Matcher phoneMatcher = phonePattern.matcher(msg);
        Matcher urlMatcher = urlPattern.matcher(msg);
        boolean has_find_url = false;
        // find(i) resets the matcher and searches from index i, and the next search starts one
        // character past the end of the last match. Each match gets a UrlSpan carrying the text
        // with a "url:" prefix, which the span strips again on click.
        for (int i = 0; i < msg.length(); ) {
            if (urlMatcher.find(i)) {
                has_find_url = true;
                String url = msg.substring(urlMatcher.start(), urlMatcher.end());
                textSpanMessage
                        .setSpan(new UrlSpan(context, "url:" + url, Color.parseColor("#167ffa")), urlMatcher.start(), urlMatcher.end(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = urlMatcher.end() + 1;
            } else
                break;
        }
        // Phone numbers are marked only when the URL pass found nothing. Digits inside a message
        // that also holds a link stay plain text.
        if (!has_find_url) {
            for (int i = 0; i < msg.length(); ) {
                if (phoneMatcher.find(i)) {
                    String phone = msg.substring(phoneMatcher.start(), phoneMatcher.end());
                    textSpanMessage
                            .setSpan(new PhoneSpan(context, "tel:" + phone, Color.parseColor("#167ffa")), phoneMatcher.start(), phoneMatcher.end(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = phoneMatcher.end() + 1;
                } else
                    break;
            }
        }
        textView.setText(textSpanMessage);
        // Without LinkMovementMethod the TextView does not deliver taps to ClickableSpans, so the
        // spans would be colored but dead.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static class UrlSpan extends ClickableSpan {
        private String url;
        private int color;
        private Context context;

        private UrlSpan(Context context, String url, int color) {
            this.url = url;
            this.color = color;
            this.context = context;
        }

        @Override
        public void onClick(View widget) {
            if (!TextUtils.isEmpty(url) && url.startsWith("url:")) {
                url = url.substring(4);
            }
            if (!TextUtils.isEmpty(url) && url.length() >= 3 && url.substring(0, 3).equalsIgnoreCase("www")) {
                url = "http://" + url;
            }
            CtripH5Manager.openUrl(context, url, null);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(true);
        }
    }

    /**
     * Strips the "tel:" prefix on click and hands the number to showCallDialog. The stored context
     * is cast to CtripBaseActivity there, so linkifyText must be given such an activity whenever a
     * message can contain a digit run, or the tap throws ClassCastException.
     */
    private static class PhoneSpan extends ClickableSpan {
        private String url;
        private int color;
        private Context context;

        private PhoneSpan(Context context, String url, int color) {
            this.url = url;
            this.color = color;
            this.context = context;
        }

        @Override
        public void onClick(View widget) {
            if (!TextUtils.isEmpty(url) && url.startsWith("tel:")) {
                url = url.substring(4);
            }
            CommonUtils.showCallDialog((CtripBaseActivity) context, url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(true);
        }
    }


    /**
     * Parses the whole string again on every call. It returns "" for a null or empty string, for
     * text that is not a JSON object, and for a missing key, so those cases cannot be told apart
     * from a real empty value.
     */
    public static String getJsonString(String strJsonObj, String key) {
        String strRet = "";
        try {
            if (!TextUtils.isEmpty(strJsonObj)) {
                JSONObject detailObj = new JSONObject(strJsonObj);
                strRet = detailObj.getString(key);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return strRet;
    }

    /**
     * Falls back to 0 on empty input, a parse error, a missing key or a value that cannot be read
     * as an int. A real 0 in the JSON looks the same as a failure.
     */
    public static int getJsonInt(String strJsonObj, String key) {
        int intRet = 0;
        try {
            if (!TextUtils.isEmpty(strJsonObj)) {
                JSONObject detailObj = new JSONObject(strJsonObj);
                intRet = detailObj.getInt(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intRet;
    }

    /**
     * Returns a boxed Long that is 0 rather than null on any failure, so unboxing the result here
     * cannot throw.
     */
    public static Long getJsonLong(String strJsonObj, String key) {
        Long longRet = 0L;
        try {
            if (!TextUtils.isEmpty(strJsonObj)) {
                JSONObject detailObj = new JSONObject(strJsonObj);
                longRet = detailObj.getLong(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return longRet;
    }

    /**
     * Falls back to false on empty input or any parse or lookup error.
     */
    public static boolean getJsonBoolean(String strJsonObj, String key) {
        boolean boolRet = false;
        try {
            if (!TextUtils.isEmpty(strJsonObj)) {
                JSONObject detailObj = new JSONObject(strJsonObj);
                boolRet = detailObj.getBoolean(key);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return boolRet;
    }


    //显示带电话咨询按钮的对话框（不能关闭对话框）
    public static void showExitDialog(final Activity activity, String content, final String phone, final int type, final long leavetime, final long productid) {
        // The cancel button closes the dialog and hides the soft keyboard. With type 1 it also
        // logs an exit trace with the product id and the current time, then finishes the activity.
        // The consult button opens the dialer with the phone number, and it closes the dialog only
        // when type is 2, so for other types the dialog stays on screen after dialing.
        try {
            final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
            builder.setMessage(content);
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    try {
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (type == 1) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("productid", productid);
                        // The time is logged in whole seconds: 12345678 ms becomes 12345.
                        map.put("time", System.currentTimeMillis() / 1000);
                        TourTrackUtil.logTrace("c_pkg_taim_exit_app", map);
                        activity.finish();
                    }
                }
            });

            builder.setPositiveButton("电话咨询", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // ACTION_DIAL only opens the dialer with the number filled in and places
                        // no call. A failure to start it, for example when no dialer app exists,
                        // is printed and the button handler continues.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + phone));
                        activity.startActivity(callIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (type == 2) {
                        dialog.cancel();
                    }
                }
            });

            CustomDialog dialog_main = builder.create();
            // With both flags off, neither back nor a touch outside dismisses the dialog, so its
            // buttons are the only way to close it.
            dialog_main.setCancelable(false);
            dialog_main.setCanceledOnTouchOutside(false);
            dialog_main.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //显示只有确定按钮的对话框，type不为2时关闭页面
    public static void showConfirmDialog(final Activity activity, String content, final int type, final long leavetime, final long productid) {
        // The single button is set through the negative slot. Every press closes the dialog and
        // hides the keyboard. Type 1 logs the exit trace and finishes the activity, type 2 only
        // closes the dialog, and any other type finishes the activity without logging.
        try {
            final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
            builder.setMessage(content);
            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    try {
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (type == 1) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("productid", productid);
                        map.put("time", System.currentTimeMillis() / 1000);
                        TourTrackUtil.logTrace("c_pkg_taim_exit_app", map);
                    }
                    if (type != 2) {
                        activity.finish();
                    }
                }
            });

            CustomDialog dialog_main = builder.create();
            dialog_main.setCancelable(false);
            dialog_main.setCanceledOnTouchOutside(false);
            dialog_main.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    //绑定会话来源组件
    public static void bindSourceInfo(final Context context, View custom_view, VtmImChatSessionSourceGetInfo info, LinearLayout sourceContainer) {

        // All views are looked up by numeric ids in custom_view, so that view must be inflated
        // from a layout holding every one of them. A missing id leads to a NullPointerException
        // when it is used.
        LeftSlidingMenu leftSlidingMenu = (LeftSlidingMenu) custom_view.findViewById(1913061479);
        leftSlidingMenu.setVerticalScrollBarEnabled(false);
        TextView sourceTitle = (TextView) custom_view.findViewById(1913061480);
        TextView sourceTip = (TextView) custom_view.findViewById(1913061481);
        TextView sourceContent = (TextView) custom_view.findViewById(1913061485);
        TextView sourceCity = (TextView) custom_view.findViewById(1913061488);
        TextView urlView = (TextView) custom_view.findViewById(1913061483);
        ImageView sourceIconTime = (ImageView) custom_view.findViewById(1913061484);
        ImageView sourceIconHotel = (ImageView) custom_view.findViewById(1913061487);
        RelativeLayout content_layout = (RelativeLayout) custom_view.findViewById(1913061482);
        LinearLayout contact_info_layout = (LinearLayout) custom_view.findViewById(1913061486);
        LinearLayout back_layout = (LinearLayout) custom_view.findViewById(1913061489);
        // The back row hides the whole source container. It is wired before the null check, so it
        // works even when info is null and the card keeps its layout defaults.
        back_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sourceContainer.setVisibility(View.GONE);
            }
        });
        if (info != null) {
            boolean isSameStar = info.isSameStar();
            boolean isSameCity = info.isSameCity();
            String tip = "";
            // Both flags give the combined same-city and same-star text, one flag gives its own
            // text, and neither gives an empty tip. Type 7 later hides the tip view entirely.
            if (isSameCity && isSameStar) {
                tip = "来自相同城市的旅友、星座相同的旅友";
            } else if (isSameCity) {
                tip = "来自相同城市的旅友";
            } else if (isSameStar) {
                tip = "来自星座相同的旅友";
            }
            sourceTip.setText(tip);
            int sourceType = info.getSourceType();
            // An empty time hides both the time icon and the content line rather than leaving a
            // blank row.
            if (sourceType == 2) {//旅友结伴
                sourceTitle.setText("旅友结伴");
                String time = info.getTime();
                if (!TextUtils.isEmpty(time)) {
                    sourceContent.setText(time);
                    sourceContent.setSingleLine(true);
                } else {
                    sourceIconTime.setVisibility(View.GONE);
                    sourceContent.setVisibility(View.GONE);
                }

                String departureName = info.getDepartureName();
                String destinationName = info.getDestinationName();

                // Both names give "departure - destination"; for example, "Shanghai" and "Tokyo"
                // give "Shanghai - Tokyo". Only one name gives that name alone, and neither hides
                // the city text and its icon.
                String cityInfo = "";
                if (!TextUtils.isEmpty(departureName)) {
                    cityInfo = departureName;
                }
                if (!TextUtils.isEmpty(destinationName)) {
                    cityInfo = destinationName;
                }
                if (!TextUtils.isEmpty(departureName) && !TextUtils.isEmpty(destinationName)) {
                    cityInfo = departureName + " - " + destinationName;
                }

                if (!TextUtils.isEmpty(cityInfo)) {
                    sourceCity.setText(cityInfo);
                } else {
                    sourceIconHotel.setVisibility(View.GONE);
                    sourceCity.setVisibility(View.GONE);
                }
                // The click listener is set even when the link view is hidden; a gone view gets no
                // taps, so an empty url is never opened.
                final String url = info.getUrl();
                if (TextUtils.isEmpty(url)) {
                    urlView.setVisibility(View.GONE);
                }
                urlView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CtripH5Manager.openUrl(context, url, null);
                    }
                });
            } else if (sourceType == 1) {//旅友圈
                sourceTitle.setText("旅友圈");
                String content = info.getContent();
                if (!TextUtils.isEmpty(content)) {
                    sourceContent.setText(content);
                    sourceIconTime.setVisibility(View.GONE);
                    sourceContent.setMaxLines(2);
                } else {
                    sourceIconTime.setVisibility(View.GONE);
                    sourceContent.setVisibility(View.GONE);
                }
                contact_info_layout.setVisibility(View.GONE);
                final String url = info.getUrl();
                if (TextUtils.isEmpty(url)) {
                    urlView.setVisibility(View.GONE);
                }
                urlView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CtripH5Manager.openUrl(context, url, null);
                    }
                });
            } else if (sourceType == 3) {//旅友互助
                sourceTitle.setText("旅友互助");
                String title = info.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    sourceContent.setText(title);
                    sourceIconTime.setVisibility(View.GONE);
                    sourceContent.setMaxLines(2);
                } else {
                    sourceIconTime.setVisibility(View.GONE);
                    sourceContent.setVisibility(View.GONE);
                }
                contact_info_layout.setVisibility(View.GONE);
                final String url = info.getUrl();
                if (TextUtils.isEmpty(url)) {
                    urlView.setVisibility(View.GONE);
                }
                urlView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CtripH5Manager.openUrl(context, url, null);
                    }
                });
            } else if (sourceType == 4) {//附近旅友
                // Uses fixed text aligned left with no time icon or contact row.
                sourceTitle.setText("附近旅友");
                sourceContent.setText("来自附近旅友的会话");
                sourceContent.setGravity(Gravity.LEFT);
                sourceIconTime.setVisibility(View.GONE);
                contact_info_layout.setVisibility(View.GONE);
                final String url = info.getUrl();
                if (TextUtils.isEmpty(url)) {
                    urlView.setVisibility(View.GONE);
                }
                urlView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CtripH5Manager.openUrl(context, url, null);
                    }
                });
            } else if (sourceType == 5) {//群聊
                // Group chat shows the title as content and never shows the link, whatever the url
                // holds.
                sourceTitle.setText("群聊");
                sourceContent.setText(info.getTitle());
                sourceIconTime.setVisibility(View.GONE);
                contact_info_layout.setVisibility(View.GONE);
                urlView.setVisibility(View.GONE);
            } else if (sourceType == 6) {// 旅友代购
                sourceTitle.setText("旅友代购");
                String content = info.getContent();
                if (!TextUtils.isEmpty(content)) {
                    sourceContent.setText(content);
                    sourceIconTime.setVisibility(View.GONE);
                    sourceContent.setMaxLines(2);
                } else {
                    sourceIconTime.setVisibility(View.GONE);
                    sourceContent.setVisibility(View.GONE);
                }
                contact_info_layout.setVisibility(View.GONE);
                final String url = info.getUrl();
                if (TextUtils.isEmpty(url)) {
                    urlView.setVisibility(View.GONE);
                }
                urlView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CtripH5Manager.openUrl(context, url, null);
                    }
                });
            } else if (sourceType == 7) {
                sourceTip.setVisibility(View.GONE);
                sourceTitle.setText(info.getTitle());
                String content = info.getContent();
                if (!TextUtils.isEmpty(content)) {
                    sourceContent.setText(content);
                    sourceIconTime.setVisibility(View.GONE);
                    sourceContent.setMaxLines(2);
                } else {
                    sourceIconTime.setVisibility(View.GONE);
                    sourceContent.setVisibility(View.GONE);
                }
                contact_info_layout.setVisibility(View.GONE);
                final String url = info.getUrl();
                if (TextUtils.isEmpty(url)) {
                    urlView.setVisibility(View.GONE);
                }
                urlView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CtripH5Manager.openUrl(context, url, null);
                    }
                });
            }
        }
    }
    /**
     * Receives the call dialog's button events. Its number must be set before the dialog is shown.
     * The negative button does nothing, so dismissing the dialog has no further effect.
     */
    public static class IMCallFragment extends Fragment implements CtripHandleDialogFragmentEvent {

        private String callNumber ;
        public void setCallNumber(String callNumber) {
            this.callNumber = callNumber;
        }
        @Override
        public void onPositiveBtnClick(String rationale) {
            // The test environment uses ACTION_DIAL, which only fills in the dialer; otherwise
            // ACTION_CALL places the call at once, which Android allows only when the app holds
            // the call permission.
            Uri uri = Uri.parse("tel:" + callNumber);
            Intent intent;
            if (Env.isTestEnv()) {
                intent = new Intent(Intent.ACTION_DIAL, uri);
            }
            else {
                intent = new Intent(Intent.ACTION_CALL, uri);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The intent is started from the application's current activity rather than this
            // fragment's host. FLAG_ACTIVITY_NEW_TASK is set on it either way.
            CtripBaseApplication.getInstance().getCurrentActivity().startActivity(intent);
        }

        @Override
        public void onNegtiveBtnClick(String rationale) {

        }
    }

    public static void showCenterToast(Context context, String tip){
        Toast toast = Toast.makeText(context, tip,Toast.LENGTH_SHORT);
        // Centers the toast on screen with no offset, instead of the default position near the
        // bottom.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Draws the source through a color matrix with saturation 0 into a new ARGB_8888 bitmap of the
     * same size, which removes all color. The source bitmap is recycled afterward, so callers must
     * only use the returned bitmap.
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal){
        int width,height;
        height =bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();
        Bitmap bmpGray = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGray);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0f);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(filter);
        c.drawBitmap(bmpOriginal,0,0,paint);
        if (bmpOriginal!=null){
            bmpOriginal.recycle();
        }
        return bmpGray;
    }

    /**
     * The trace always sends "n" for the local flag. A leaveType of 0 gives the non-working-hours
     * label and any other value the no-advisor label. The IM code is read from the usrInfo JSON
     * key "IMCode", so bad or empty JSON logs "" as the code.
     */
    public static void logUnsubscribe(String usrInfo, int leaveType, String mChatType) {

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("yn_ctriplocal", "n");
        if (leaveType == 0) {
            map.put("type", "非工作时间");
        } else {
            map.put("type", "分配不到顾问");
        }
        map.put("imcode", getJsonString(usrInfo, "IMCode"));
        map
                .put("chat_type", mChatType);
        TourTrackUtil.logTrace("c_pkg_taim_unsub_app", map);
    }
    /**
     * Splits the query on "&" and each pair at its first "=", so "a=b=c" gives key "a" and value
     * "b=c". Keys and values are UTF-8 decoded, so "+" becomes a space. Insertion order is kept,
     * and for a repeated key the last value wins while the key keeps its first position. Pairs
     * without "=" are skipped, and a uri without a query gives an empty map.
     */
    public static Map<String, String> parseQuery(Uri uri) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (uri.getQuery() == null) {
            return params;
        }
        // 解析 url 参数
        for (String pair : uri.getQuery().split("&")) {
            // Only the first "=" splits a pair, so "=v" gives the empty key "" with value "v".
            // URLDecoder throws IllegalArgumentException on a malformed percent escape, and that
            // exception is not caught here.
            int idx = pair.indexOf("=");
            if (idx < 0) {
                continue;
            }
            params.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                    URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return params;
    }
}
