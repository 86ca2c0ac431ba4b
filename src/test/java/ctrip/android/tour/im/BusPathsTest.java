/*
 * Robolectric tests of the module's bus paths. host.call invokes a path with its query, and
 * host.started returns the last launched Intent. started checks the target screen and returns the
 * Intent so its extras can be compared. opens launches that Intent and expects the screen not to
 * finish at once, which shows the extras were accepted. host.write seeds the stored robot uris and
 * experiment versions that some paths read.
 */
package ctrip.android.tour.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ctrip.android.bus.Bus;
import ctrip.android.tour.im.activity.CTGroupChatActivity;
import ctrip.android.tour.im.activity.CTRobotGroupActivity;
import ctrip.android.tour.im.activity.CTSingleChatActivity;
import ctrip.android.tour.im.activity.TestRobotActivity;
import ctrip.android.tour.im.ui.LatestActivity;
import ctrip.android.view.h5.view.H5Container;

/** The bus paths of TourIMBusObject, called as the host calls them: the screen each starts, with its extras. */
@RunWith(RobolectricTestRunner.class)
public class BusPathsTest {

    @Rule
    public TourHost host = new TourHost();

    /**
     * Fails unless the last started screen is the given class.
     */
    private Intent started(String call, Class<? extends Activity> screen) {
        host.call(call);
        Intent intent = host.started();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void opens(Intent intent) throws Exception {
        assertFalse(host.open(intent).isFinishing());
    }

    @Test
    public void singleChatPathsOpenTheChatWithThePartner() throws Exception {
        // A link bizType of 0 is expected to arrive as 4, and event_id is expected to be added
        // even though the link has none.
        Intent chat = started("tourim/tour_chat?uid=u2&bizType=0&nickname=Ann&isCounselor=1&textTitle=T&banner=2&mateListUrl=http://m",
                CTSingleChatActivity.class);
        assertEquals("u2", chat.getStringExtra("uid"));
        assertEquals(4, chat.getIntExtra("bizType", -1));
        assertEquals("Ann", chat.getStringExtra("nickname"));
        assertEquals("1", chat.getStringExtra("isCounselor"));
        assertEquals("T", chat.getStringExtra("textTitle"));
        assertEquals("http://m", chat.getStringExtra("mateListUrl"));
        assertEquals("CtripApp", chat.getStringExtra("event_id"));
        opens(chat);

        // the user's own id (any case) with uidbak: the chat is with uidbak
        assertEquals("u2", started("tourim/tour_chat?IMSdk_ConversationId=U1&uid=u3&uidbak=u2&bizType=4",
                CTSingleChatActivity.class).getStringExtra("uid"));

        // A general chat with conversation type 0 opens the single chat screen, and a non-numeric
        // IMSdk_BizType still gives 4.
        Intent general = started("tourim/tour_general_chat?IMSdk_ConversationId=u2&IMSdk_BizType=x&IMSdk_ConversationType=0",
                CTSingleChatActivity.class);
        assertEquals("u2", general.getStringExtra("uid"));
        assertEquals(4, general.getIntExtra("bizType", -1));
    }

    @Test
    public void robotPathsOpenTheRobotScreensWithTheStoredOrLinkedUri() throws Exception {
        // Quotes are single in the seeded data; the expected extras show it read as JSON objects.
        host.write("storage.json", "{'tour': {'TOUR_CHAT_ROBOT_V2': {'orderId': 456}, 'TOUR_GROUPCHAT_ROBOT': {'productId': 123}}}");
        Intent robot = started("tourim/tour_chat_robot_v2", CTSingleChatActivity.class);
        assertEquals("robot2", robot.getStringExtra("robot"));
        assertEquals("{\"orderId\":456}", robot.getStringExtra("Uri"));
        // A second chat-robot call gets an empty Uri, so its stored value is used once.
        assertEquals("", started("tourim/tour_chat_robot_v2", CTSingleChatActivity.class).getStringExtra("Uri"));

        // The stored group-robot value is passed as uriStr, and groupBizType becomes a string
        // bizType.
        Intent handOn = started("tourim/tour_groupchat_robot?groupBizType=1115", CTRobotGroupActivity.class);
        assertEquals("{\"productId\":123}", handOn.getStringExtra("uriStr"));
        assertEquals("1115", handOn.getStringExtra("bizType"));

        // The url variant takes its uri from args, and its bizType is 1105 without any being
        // given.
        Intent linked = started("tourim/tour_groupchat_robot_url?args=eyJJTUNvZGUiOiJYMSJ9", CTRobotGroupActivity.class);
        assertEquals("{\"IMCode\":\"X1\"}", linked.getStringExtra("uriStr"));
        assertEquals("1105", linked.getStringExtra("bizType"));

        Intent assigned = started("tourim/tour_groupchat_robot_v2?groupBizType=1105", CTRobotGroupActivity.class);
        // The same stored group-robot value appears again, so unlike the chat-robot value it is
        // kept after use.
        assertEquals("{\"productId\":123}", assigned.getStringExtra("uriStr"));
        assertEquals("1105", assigned.getStringExtra("bizType"));
        opens(assigned);

        // The scheme path builds the uri JSON from the IMCode query value.
        assertEquals("{\"IMCode\":\"X1\"}", started("tourim/tour_groupchat_scheme?IMCode=X1", CTRobotGroupActivity.class)
                .getStringExtra("uriStr"));
    }

    @Test
    public void aRobotCallThatOpensNothingLeavesTheRobotPathsOpen() throws Exception {
        // Called with the application and an explicit uri, this robot path is expected to start
        // nothing, and the v2 path must still open afterwards.
        Bus.callData(RuntimeEnvironment.getApplication(), "tourim/tour_groupchat_robot",
                Uri.parse("host://tourim/tour_groupchat_robot?groupBizType=1115"));
        assertNull(host.started());
        started("tourim/tour_groupchat_robot_v2?groupBizType=1105", CTRobotGroupActivity.class);

        // An args value of just "a" gives an empty uriStr, and the v2 path still works after it.
        assertEquals("", started("tourim/tour_groupchat_robot_url?args=a", CTRobotGroupActivity.class).getStringExtra("uriStr"));
        started("tourim/tour_groupchat_robot_v2?groupBizType=1105", CTRobotGroupActivity.class);
    }

    @Test
    public void groupChatPathsRouteByBizTypeAndConversationType() throws Exception {
        // A gid opens the group chat screen with an int bizType; the robot screens below get
        // bizType as a string.
        Intent group = started("tourim/tour_groupchat?gid=g1&bizType=1001&comefrom=1", CTGroupChatActivity.class);
        assertEquals("g1", group.getStringExtra("gid"));
        assertEquals(1001, group.getIntExtra("bizType", -1));
        assertEquals("1", group.getStringExtra("comefrom"));
        opens(group);

        // An IMSdk_ConversationId with bizType 1105 opens the robot group screen, and
        // IMSdk_ChatFrom defaults to "1".
        Intent robot = started("tourim/tour_groupchat?IMSdk_ConversationId=g1&bizType=1105", CTRobotGroupActivity.class);
        assertEquals("g1", robot.getStringExtra("gid"));
        assertEquals("1105", robot.getStringExtra("bizType"));
        assertEquals("1", robot.getStringExtra("IMSdk_ChatFrom"));
        opens(robot);

        // A general chat with conversation type 1 opens the group chat for 1002 and the robot
        // group for 1115, passing IMSdk_ChatFrom through.
        assertEquals(1002, started("tourim/tour_general_chat?IMSdk_ConversationId=g1&IMSdk_BizType=1002&IMSdk_ConversationType=1",
                CTGroupChatActivity.class).getIntExtra("bizType", -1));
        Intent generalRobot = started("tourim/tour_general_chat?IMSdk_ConversationId=g1&IMSdk_BizType=1115&IMSdk_ConversationType=1&IMSdk_ChatFrom=2",
                CTRobotGroupActivity.class);
        assertEquals("1115", generalRobot.getStringExtra("bizType"));
        assertEquals("2", generalRobot.getStringExtra("IMSdk_ChatFrom"));
    }

    @Test
    public void groupChatLinkClosesTheJoinPageAndGoesToTheWebChatInVersionA() throws Exception {
        Intent page = new Intent(host.host(), H5Container.class).putExtra("url", "https://m.example.com/Vacations/vtm/joinGroup?gid=g1");
        // A web page whose url is a join-group page calls the path itself, so the group chat
        // starts and that page finishes.
        H5Container joinPage = Robolectric.buildActivity(H5Container.class, page).setup().get();
        Bus.callData(joinPage, "tourim/tour_groupchat", Uri.parse("host://tourim/tour_groupchat?gid=g1&bizType=1001"));
        assertEquals(CTGroupChatActivity.class.getName(), host.started().getComponent().getClassName());
        assertTrue(joinPage.isFinishing());

        // With version A seeded for this experiment code, the same path opens a web page whose url
        // ends with the group-chat path and the link's query.
        host.write("abtest.json", "{'160927_vag_imsh2': 'A'}");
        String url = started("tourim/tour_groupchat?gid=g1&bizType=1001", H5Container.class).getStringExtra("url");
        assertTrue(url, url.endsWith("/chat_groupchat?bizType=1001&gid=g1"));
    }

    @Test
    public void messageListShareCardAndTestRobotOpenTheirScreens() throws Exception {
        // The message tab screen is expected to get tab set to true.
        assertTrue(started("tourim/tour_message_tab", LatestActivity.class).getBooleanExtra("tab", false));

        Intent share = started("tourim/tour_shareinfo_card?nickname=Ann&avatar=http://a&location=Paris&infourl=http://i&uid=u2",
                LatestActivity.class);
        // The share card goes to the same screen with type personcard, and its uid arrives as
        // idname.
        assertEquals("personcard", share.getStringExtra("type"));
        assertEquals("u2", share.getStringExtra("idname"));
        assertEquals("Ann", share.getStringExtra("nickname"));
        assertEquals("http://a", share.getStringExtra("avatar"));
        assertEquals("Paris", share.getStringExtra("location"));
        assertEquals("http://i", share.getStringExtra("infourl"));
        opens(share);

        opens(started("tourim/test_robot", TestRobotActivity.class));
    }

    @Test
    public void mistakenCallsOpenNothing() {
        // The call reports true even though nothing opens.
        assertEquals(true, host.call("tourim/tour_chat?uid=&bizType=4"));
        // A non-numeric bizType, the user's own id without uidbak, and conversation type 2 must
        // each start nothing.
        host.call("tourim/tour_chat?uid=u2&bizType=x");
        host.call("tourim/tour_chat?uid=U1&bizType=4");
        host.call("tourim/tour_general_chat?IMSdk_ConversationId=u2&IMSdk_BizType=4&IMSdk_ConversationType=2");
        assertNull(host.started());
    }
}
