/*
 * Drives the tour IM module under Robolectric through the TourHost rule. Each screen test
 * registers a canned service reply with host.reply before the click that sends the request, then
 * waits with next() for the activity that answers it. The robot token form, the login receiver's
 * static counter and the group leader's message list are tested end to end, while the last test
 * checks the helper classes' outputs only. leaderList writes im.json before opening the list, and
 * the two leader-list tests use its rows.
 */
package ctrip.android.tour.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;

import ctrip.android.tour.R;
import ctrip.android.tour.im.activity.CTGroupChatActivity;
import ctrip.android.tour.im.activity.TestRobotActivity;
import ctrip.android.tour.im.receiver.LoginInOrOutReceiver;
import ctrip.android.tour.im.ui.VLeaderChatListActivity;
import ctrip.android.tour.im.utils.CommonUtils;
import ctrip.android.tour.im.utils.DateUtils;
import ctrip.android.tour.im.utils.StringMasker;
import ctrip.android.view.h5.view.H5Container;

/** The robot token test, the login receiver, joining a group from a card, and the helpers' rules. */
@RunWith(RobolectricTestRunner.class)
public class UtilityJobsTest {

    /**
     * JUnit makes a new instance of the test class for each test, so each test gets its own host.
     */
    @Rule
    public TourHost host = new TourHost();

    @Test
    public void theRobotTokenTestOpensTheServiceChatLinkWithTheToken() throws Exception {
        // The tokenMD5 in this reply is what the link built after submitting must end with.
        host.reply("IndexMD5Token", "{'data': {'isNew': true, 'tokenMD5': 'md5abc'}}");
        host.call("tourim/test_robot");
        // host.started() is expected to hold the intent the bus call produced, which is opened
        // here as the form.
        TestRobotActivity form = host.open(host.started());
        ((EditText) form.findViewById(R.id.productIdEdit)).setText("11");
        ((EditText) form.findViewById(R.id.shoppingIdEdit)).setText("22");
        ((EditText) form.findViewById(R.id.orderIdEdit)).setText("33");
        ((EditText) form.findViewById(R.id.providerIdEdit)).setText("44");
        ((EditText) form.findViewById(R.id.bizTypeEdit)).setText("5");
        ((EditText) form.findViewById(R.id.sceneCodeEdit)).setText("a b&c");
        // The scene code holds a space and an ampersand, so the link is expected to encode "a b&c"
        // as "a%20b%26c". It must then decode back through getQueryParameter.
        form.findViewById(R.id.submitButton).performClick();

        Intent page = next();
        assertEquals(H5Container.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("url");
        // isPreSale and pageId are expected empty, and bizType 5 is copied as typed.
        assertTrue(url, url.startsWith("ctrip://wireless/chat_customerServiceChat?isPreSale=&sceneCode=a%20b%26c&bizType=5&pageId=&ext="));
        assertTrue(url, url.endsWith("&thirdPartytoken=md5abc"));
        Uri link = Uri.parse(url);
        assertEquals("a b&c", link.getQueryParameter("sceneCode"));
        // Base64.DEFAULT wraps its output and ends it with a newline, so this checks that no line
        // break reached the encoded ext.
        assertFalse(link.getQueryParameter("ext").contains("\n"));
        String ext = new String(Base64.decode(link.getQueryParameter("ext"), Base64.DEFAULT));
        // Only the provider (44) and the order (33) go into ext, with bu fixed to VAC. Product 11
        // and shopping 22 are checked in the token request body instead.
        assertEquals("{\"orderInfo\":{\"bu\":\"VAC\",\"supplierId\":\"44\"},\"aiParam\":{\"orderid\":\"33\"}}", ext);
        JSONObject token = new JSONObject(host.server.received.get("IndexMD5Token")).getJSONObject("token");
        assertEquals("11/22", token.getString("productId") + "/" + token.getString("shoppingId"));
    }

    @Test
    public void theReceiverTakesTheLoginAndLogoutBroadcasts() throws Exception {
        // The counter is a private static field, so it is read by reflection, and get(null) works
        // because no instance is needed.
        Field count = LoginInOrOutReceiver.class.getDeclaredField("loginSuccessCount");
        count.setAccessible(true);
        // The expected counts trace the receiver as seen here: logout gives 1, the next login 2,
        // another login 1, and a login followed by a logout 1.
        broadcast("GLOABLE_LOGOUT_SUCCESS_NOTIFICATION");
        assertEquals(1, count.get(null));
        broadcast("GLOABLE_LOGIN_SUCCESS_NOTIFICATION");
        assertEquals(2, count.get(null));
        broadcast("GLOABLE_LOGIN_SUCCESS_NOTIFICATION");
        assertEquals(1, count.get(null));
        broadcast("GLOABLE_LOGIN_SUCCESS_NOTIFICATION");
        broadcast("GLOABLE_LOGOUT_SUCCESS_NOTIFICATION");
        assertEquals(1, count.get(null));
    }

    @Test
    public void aGroupCardInTheLeaderListJoinsThatGroupOrToastsTheFailure() throws Exception {
        RecyclerView rows = leaderList();
        host.reply("IndexApplyJoinGroup", "{'Status': true}");
        // The card is expected at child 1 and the number at child 2; both indexes depend on the
        // messages written in leaderList and on how the list orders them.
        rows.getChildAt(1).findViewById(R.id.llyt_msg_card).performClick();
        ShadowDialog.getLatestDialog().findViewById(1913061591).performClick();
        Intent chat = next();
        assertEquals(CTGroupChatActivity.class.getName(), chat.getComponent().getClassName());
        // g2 comes from the card's clickUrl "gid=g2", and the same id must reach both the chat
        // intent and the join request.
        assertEquals("g2", chat.getStringExtra("gid"));
        JSONObject body = new JSONObject(host.server.received.get("IndexApplyJoinGroup"));
        assertEquals("u1/g2", body.getString("UID") + "/" + body.getString("Gid"));

        // With a failing reply the second click is expected to end in the failure toast, which
        // idleUntil polls for.
        host.reply("IndexApplyJoinGroup", "{'Status': false}");
        rows.getChildAt(1).findViewById(R.id.llyt_msg_card).performClick();
        ShadowDialog.getLatestDialog().findViewById(1913061591).performClick();
        assertTrue(TourHost.idleUntil(() -> "加群失败,请重试...".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aNumberInTheLeaderListOpensTheCallDialog() throws Exception {
        TextView text = leaderList().getChildAt(2).findViewById(R.id.tv_msg_content);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        // The dialog is read only after settle, once queued work on the looper has run.
        TourHost.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1234567", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("tel:1234567", next().getDataString());
    }

    @Test
    public void maskingDateAndQueryRules() throws Exception {
        // Worked cases, as kept prefix, stars, kept suffix: length 1 gives 1/0/0, length 2 gives
        // 1/1/0, length 7 gives 2/3/2 and length 11 gives 3/4/4.
        assertEquals("a", StringMasker.maskMiddle("a"));
        assertEquals("a*", StringMasker.maskMiddle("ab"));
        assertEquals("ab***fg", StringMasker.maskMiddle("abcdefg"));
        assertEquals("138****5678", StringMasker.maskMiddle("13812345678"));

        long now = System.currentTimeMillis();
        assertTrue(DateUtils.formatRelativeTime(null, now).matches("\\d\\d:\\d\\d"));
        // One day before now is expected to give the yesterday label rather than a clock time.
        assertEquals("昨天", DateUtils.formatRelativeTime(null, now - 24 * 3600 * 1000L));
        // The last day digit is left open because the day of that instant depends on the default
        // time zone.
        assertTrue(DateUtils.formatRelativeTime(null, 1700000000000L).matches("2023-11-1\\d"));
        assertTrue(DateUtils.formatChatTime(null, now).matches("\\d\\d:\\d\\d"));
        assertTrue(DateUtils.formatChatTime(null, 1700000000000L).matches("2023-11-1\\d \\d\\d:\\d\\d"));
        Calendar afternoon = Calendar.getInstance();
        // set(year, month, day, hour, minute) keeps the current seconds and milliseconds, which
        // the minute-level format does not show.
        afternoon.set(2023, Calendar.NOVEMBER, 14, 15, 30);
        assertEquals("2023-11-14 15:30", DateUtils.formatTimestamp(afternoon.getTimeInMillis()));

        // A parameter without "=" is dropped, and a URI with no query gives an empty map rather
        // than null.
        assertEquals("{a=1}", CommonUtils.parseQuery(Uri.parse("host://x?a=1&b")).toString());
        assertTrue(CommonUtils.parseQuery(Uri.parse("host://x")).isEmpty());
    }

    /** The group leader's messages in g1, as the group chat opens them: a card of group g2, a number. */
    private RecyclerView leaderList() throws Exception {
        // Group g1 has u1 and u3, and u3 sends all three messages: a type 2 card pointing at g2, a
        // type 0 text holding a number, and a type 6 message with empty content.
        host.write("im.json", "{'groups': [{'groupId': 'g1', 'members': [{'userId': 'u1'}, {'userId': 'u3'}]},"
                + " {'groupId': 'g2', 'members': [{'userId': 'u3'}]}],"
                + " 'messages': [{'messageId': 'm1', 'partnerId': 'g1', 'senderId': 'u3', 'type': '2', 'content': {'title': 'Join', 'clickUrl': 'gid=g2'}, 'sentTime': 1000},"
                + " {'messageId': 'm2', 'partnerId': 'g1', 'senderId': 'u3', 'type': '0', 'content': {'text': 'call 1234567'}, 'sentTime': 2000},"
                + " {'messageId': 'm3', 'partnerId': 'g1', 'senderId': 'u3', 'type': '6', 'content': {}, 'sentTime': 3000}]}");
        VLeaderChatListActivity list = host.open(new Intent(RuntimeEnvironment.getApplication(), VLeaderChatListActivity.class)
                .putExtra("gid", "g1").putExtra("vleaderUid", "u3").putExtra("userName", "Lead"));
        return list.findViewById(R.id.vleader_message_list);
    }

    private void broadcast(String action) throws InterruptedException {
        // Delivery goes through the main looper, so settle runs it before the counter is read.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        TourHost.settle();
    }

    /** The next activity started, waiting for replies to arrive. */
    private Intent next() throws InterruptedException {
        // A one-slot array lets the lambda store the intent, since a captured local must be
        // effectively final. The assert fails the test when idleUntil reports false.
        Intent[] started = new Intent[1];
        assertTrue(TourHost.idleUntil(() -> (started[0] = host.started()) != null));
        return started[0];
    }
}
