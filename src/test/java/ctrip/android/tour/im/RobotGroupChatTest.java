/*
 * Drives the robot group chat screen end to end under Robolectric. Each test writes IM data and
 * canned service replies through the TourHost rule, opens CTRobotGroupActivity by calling the Bus
 * with a scheme path, then checks what the screen shows and which requests reached the server.
 * Replies are swapped mid-test with host.reply, so one screen can be walked from queued to found,
 * or from robot to human service. The window helpers search every shown window, because queue
 * tips, dialogs and the order layer are shown outside the activity's own content.
 * TourHost.idleUntil and settle move the main looper on, so posted work and server replies run
 * between the steps.
 */
package ctrip.android.tour.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.tour.R;
import ctrip.android.tour.im.activity.CTRobotGroupActivity;
import ctrip.android.tour.im.fragment.CTGroupRobotChatFragment;
import ctrip.android.tour.im.model.ChatLink;
import ctrip.android.tour.im.viewmodel.MenuCardHolder;

@RunWith(RobolectricTestRunner.class)
public class RobotGroupChatTest {

    /**
     * IM data with one group g9, where r1 holds role 1 and u1 role 0, one group conversation, and
     * one message from r1. TourHost.write turns every single quote into a double quote, so these
     * literals are stored as JSON.
     */
    private static final String IM = "{'users': [{'userId': 'r1', 'nick': 'Robot'}, {'userId': 'a1', 'nick': 'Agent'}],"
            + " 'groups': [{'groupId': 'g9', 'groupName': 'Trip', 'members': [{'userId': 'r1', 'userRole': 1}, {'userId': 'u1', 'userRole': 0}]}],"
            + " 'conversations': [{'partnerId': 'g9', 'type': 'groupchat'}],"
            + " 'messages': [{'messageId': 'm1', 'partnerId': 'g9', 'senderId': 'r1', 'type': '0', 'content': {'text': 'How can I help?'}, 'sentTime': 1000}]}";
    /**
     * OK opens a successful response and leaves Data open; each reply built on it ends with an
     * extra closing brace that closes the outer object.
     */
    private static final String OK = "{'ResponseStatus': {'Ack': 'Success'}, 'Data': ";
    /**
     * ROBOT and HUMAN differ in status, owner, service status and feature; swapping one for the
     * other moves an open screen from robot service to a human.
     */
    private static final String ROBOT = OK + "{'BasicGroupInfo': {'Status': 2, 'GroupOwnerUid': 'r1', 'ServiceStatus': 0, 'Feature': 'ROBOT'}}}";
    private static final String HUMAN = OK + "{'BasicGroupInfo': {'Status': 1, 'GroupOwnerUid': 'a1', 'ServiceStatus': 1, 'Feature': 'NONE'}}}";
    /**
     * FOUND carries event 78, group g9 with the robot as its member, and one order (orderId 5,
     * imCode IM8). The order-layer tests expect those two order values in the hand-off request.
     */
    private static final String FOUND = OK + "{'EventId': 78, 'GroupInfo': {'GroupJid': 'g9', 'GroupMemberInfo': [{'UID': 'r1', 'Feature': 'ROBOT', 'Status': 2}]},"
            + " 'UserOrderInfoList': [{'orderId': '5', 'productName': 'Lake tour', 'startTime': '2024-05-01', 'imCode': 'IM8'}]}}";
    /**
     * A found group whose only listed member is the agent a1, used as the reply once a human is
     * assigned.
     */
    private static final String HUMAN_FOUND = OK + "{'GroupInfo': {'GroupJid': 'g9', 'GroupMemberInfo': [{'UID': 'a1', 'Feature': 'NONE', 'Status': 1}]}}}";
    /**
     * A queued reply: event 77 with a queue tip. Screens that get it show the tip and ask again
     * with that event id.
     */
    private static final String QUEUED = OK + "{'EventId': 77, 'OutServiceInfo': {'IsInService': true, 'QueueTips': 'You are number 3'}}}";

    /**
     * Gives each test a new data folder with the signed-in user u1 and registers the module on the
     * Bus before the test runs.
     */
    @Rule
    public TourHost host = new TourHost();

    @Test
    public void robotGroupChatOpensThroughTheBusWithTheAssignedGroup() throws Exception {
        // The group is found and is a robot group, so the chat fragment shows as soon as the
        // screen opens.
        host.write("im.json", IM).reply("IndexGetGroup", FOUND).reply("IndexGetBasicGroupInfo", ROBOT);
        // The groupBizType query parameter is expected to reach the group lookup as BizType 1105.
        CTRobotGroupActivity screen = open("tourim/tour_groupchat_robot_v2?groupBizType=1105");

        assertTrue(host.server.received.get("IndexGetGroup").contains("\"BizType\":1105"));
        Fragment chat = chat(screen);
        assertTrue(chat instanceof CTGroupRobotChatFragment);
        // The chat id is g9, the group named by both FOUND's GroupJid and the IM data.
        assertEquals("g9", ((CTGroupRobotChatFragment) chat).generateChatId());
        // shows matches "ClassName: text" entries from TourHost.texts, so a view counts only when
        // its text is the message or ends with ": " followed by it.
        assertTrue(shows(chat.getView(), "How can I help?"));
    }

    @Test
    public void assignmentQueuesAndAsksAgainUntilFound_outOfServiceShowsTheTip_closingTheQueueCancels() throws Exception {
        // The first lookup queues, so the screen shows the tip and keeps asking instead of adding
        // the chat.
        host.write("im.json", IM).reply("IndexGetGroup", QUEUED).reply("IndexGetBasicGroupInfo", ROBOT);
        CTRobotGroupActivity queued = open("tourim/tour_groupchat_scheme?IMCode=IM7");
        assertTrue(windowShows("You are number 3"));
        // The repeat lookup sends EventID 77, taken from the queued reply's EventId.
        assertTrue(TourHost.idleUntil(() -> host.server.received.get("IndexGetGroup").contains("\"EventID\":77")));
        // With FOUND in place, the next poll succeeds. The chat fragment is added and the tip
        // window is gone.
        host.reply("IndexGetGroup", FOUND);
        assertTrue(TourHost.idleUntil(() -> chat(queued) != null));
        assertFalse(windowShows("You are number 3"));

        host.reply("IndexGetGroup", QUEUED);
        // A second screen, queued again, used to check how closing the queue dialog behaves.
        CTRobotGroupActivity closed = open("tourim/tour_groupchat_scheme?IMCode=IM7");
        // Tapping the loading dialog's image finishes the screen and sends IndexEventOperateSend
        // for event 77.
        window(R.id.cttour_robot_groupchat_loading_dialog_img).performClick();
        assertTrue(closed.isFinishing());
        assertTrue(TourHost.idleUntil(() -> host.server.received.containsKey("IndexEventOperateSend")));
        assertTrue(host.server.received.get("IndexEventOperateSend").contains("\"eventID\":77"));

        // IsInService false shows the Tips text and no chat fragment is ever added.
        host.reply("IndexGetGroup", OK + "{'OutServiceInfo': {'IsInService': false, 'Tips': 'Closed now'}}}");
        CTRobotGroupActivity out = open("tourim/tour_groupchat_scheme?IMCode=IM7");
        assertTrue(windowShows("Closed now"));
        assertNull(chat(out));
        // In service without a queue tip but with a retail phone: the window shows the tip
        // together with the phone button's label.
        host.reply("IndexGetGroup", OK + "{'ProductInfo': {'retailPhone': '400'}, 'OutServiceInfo': {'IsInService': true, 'Tips': 'Busy'}}}");
        open("tourim/tour_groupchat_scheme?IMCode=IM7");
        assertTrue(windowShows("Busy") && windowShows("电话咨询"));
    }

    @Test
    public void menuCardQuestionsOpenTheOrdersOrHandOffToAHuman() throws Exception {
        // Assigning a member answers with the agent-only group, which the agent menu question
        // triggers below.
        host.write("im.json", IM).reply("IndexGetGroup", FOUND).reply("IndexGetBasicGroupInfo", ROBOT)
                .reply("IndexAggregateAssignGroupMember", HUMAN_FOUND);
        CTRobotGroupActivity screen = open("tourim/tour_groupchat_scheme?IMCode=IM7");
        // FOUND lists an order, so the order layer shows on opening. Back hides it, and because
        // onKeyDown returns true the screen does not finish.
        assertNotNull(window(R.id.order_container));
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(window(R.id.order_container));
        assertFalse(screen.isFinishing());

        // The holder's registration code is a blanked literal, so the card is shown here as the chat would show it.
        MenuCardHolder card = new MenuCardHolder(screen, false);
        // The content mimics a CTL03 menu card. The first question opens the order layer; the
        // second has artificialFlag and menu id 12, which asks for a human.
        IMMessage message = new IMMessage();
        message.setContent(new IMCustomMessage(("{'action': 'CTL03', 'ext': {'answer': 'Pick one', 'menuList': ["
                + "{'question': 'Orders', 'showOrderFloatingLayerFlag': 1}, {'question': 'Agent', 'artificialFlag': 1, 'menuID': 12}]}}").replace('\'', '"')));
        card.setData(new ImkitChatMessage(message), message.getContent());
        // The card's view must be attached to a window and laid out, or the grid would have no
        // children for getChildAt after settling.
        screen.addContentView(card.itemView, new ViewGroup.LayoutParams(-1, -2));
        TourHost.settle();
        GridView menu = card.itemView.findViewById(R.id.home_grid_view);

        // The first tap shows the order layer. After a second tap and a back press, the layer is
        // no longer shown.
        menu.getChildAt(0).performClick();
        assertTrue(TourHost.idleUntil(() -> window(R.id.order_container) != null));
        menu.getChildAt(0).performClick();
        TourHost.settle();
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(window(R.id.order_container));

        // The group turns human before the agent question is tapped, so the hand-off ends with the
        // assign button shown.
        host.reply("IndexGetBasicGroupInfo", HUMAN);
        menu.getChildAt(1).performClick();
        assertTrue(TourHost.idleUntil(() -> chat(screen).getView().findViewById(R.id.assign_button).isShown()));
        // The hand-off request carries its transfer data as an escaped JSON string, hence the
        // backslashed quotes. It names self_menu as the source and menu id 12.
        assertTrue(host.server.received.get("IndexAggregateAssignGroupMember").contains("\\\"transferFrom\\\":\\\"self_menu\\\",\\\"menuId\\\":12"));
        // Tapping the agent question again, with a human already serving, only raises a toast.
        menu.getChildAt(1).performClick();
        assertTrue(TourHost.idleUntil(() -> "已经为您转接人工服务".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void orderTapHandsOffAndAHumanGetsTheOrderCard() throws Exception {
        // Assignment first queues; the card send is answered with an empty successful response.
        host.write("im.json", IM).reply("IndexGetGroup", FOUND).reply("IndexGetBasicGroupInfo", ROBOT)
                .reply("IndexAggregateAssignGroupMember", QUEUED).reply("IndexSendCardMessage", "{'ResponseStatus': {'Ack': 'Success'}}");
        CTRobotGroupActivity screen = open("tourim/tour_groupchat_scheme?IMCode=IM7");
        // Tapping the order layer hides it and asks for a hand-off for that order, then shows the
        // queue tip while waiting.
        window(R.id.order_container).performClick();
        assertNull(window(R.id.order_container));
        assertTrue(TourHost.idleUntil(() -> windowShows("You are number 3")));
        String handOff = host.server.received.get("IndexAggregateAssignGroupMember");
        // IM8 and 5 come from FOUND's order list; order_layer names where the hand-off started.
        assertTrue(handOff.contains("\"IMCode\":\"IM8\"") && handOff.contains("\"OrderId\":\"5\"") && handOff.contains("order_layer"));

        // Once assignment finds the agent and the group turns human, the order card is expected as
        // a group message and the assign button shows.
        host.reply("IndexAggregateAssignGroupMember", HUMAN_FOUND).reply("IndexGetBasicGroupInfo", HUMAN);
        assertTrue(TourHost.idleUntil(() -> host.server.received.containsKey("IndexSendCardMessage")));
        assertTrue(host.server.received.get("IndexSendCardMessage").contains("\"ChatType\":\"GROUP\""));
        assertTrue(TourHost.idleUntil(() -> chat(screen).getView().findViewById(R.id.assign_button).isShown()));

        // The assign button asks IndexAssignOtherGroupMember. A queued reply makes it ask again,
        // so the count passes 1.
        host.reply("IndexAssignOtherGroupMember", QUEUED);
        chat(screen).getView().findViewById(R.id.assign_button).performClick();
        assertTrue(TourHost.idleUntil(() -> host.server.count.getOrDefault("IndexAssignOtherGroupMember", 0) > 1));
        // Backing out of the queue dialog must stop polling. The count is read after settling and
        // must stay the same for the next 4.5 seconds.
        ShadowDialog.getLatestDialog().onBackPressed();
        TourHost.settle();
        int asked = host.server.count.get("IndexAssignOtherGroupMember");
        long later = System.currentTimeMillis() + 4500;
        TourHost.idleUntil(() -> System.currentTimeMillis() > later);
        assertEquals(asked, (int) host.server.count.get("IndexAssignOtherGroupMember"));
        // An in-service reply with only Tips shows that tip in a window instead of queueing.
        host.reply("IndexAssignOtherGroupMember", OK + "{'OutServiceInfo': {'IsInService': true, 'Tips': 'Busy'}}}");
        chat(screen).getView().findViewById(R.id.assign_button).performClick();
        assertTrue(TourHost.idleUntil(() -> windowShows("Busy")));

        // The assertion below checks that a new screen's group lookup then asks only for the
        // Manual request type.
        host.reply("IndexGetGroup", QUEUED);
        open("tourim/tour_groupchat_scheme?IMCode=IM7");
        assertTrue(host.server.received.get("IndexGetGroup").contains("\"RequestTypeList\":[\"Manual\"]"));
    }

    @Test
    public void aReplyAfterTheScreenClosedShowsNothing_anOrderTapAfterAClosedQueueKeepsAsking() throws Exception {
        host.write("im.json", IM).reply("IndexGetGroup", QUEUED).reply("IndexGetBasicGroupInfo", ROBOT);
        host.call("tourim/tour_groupchat_scheme?IMCode=IM7");
        // The activity is built by hand from the started intent so its controller can destroy it
        // while a poll is still running.
        ActivityController<CTRobotGroupActivity> closed = Robolectric.buildActivity(CTRobotGroupActivity.class, host.started()).setup();
        assertTrue(TourHost.idleUntil(() -> windowShows("You are number 3")));
        while (host.server.count.get("IndexGetGroup") < 2) Thread.sleep(10);
        Thread.sleep(300); // the second reply waits for the main thread, which closes the screen first
        // The loop above waits in real time until the second lookup has reached the server, so its
        // reply is still pending when the screen is destroyed here.
        closed.destroy();
        TourHost.settle();
        // The late reply must not show the network error tip on a screen that is gone.
        assertFalse(windowShows("网络异常，请重试！"));

        host.reply("IndexGetGroup", FOUND).reply("IndexAggregateAssignGroupMember", QUEUED);
        CTRobotGroupActivity screen = open("tourim/tour_groupchat_scheme?IMCode=IM7");
        window(R.id.order_container).performClick();
        assertTrue(TourHost.idleUntil(() -> windowShows("You are number 3")));
        ShadowDialog.getLatestDialog().onBackPressed();
        TourHost.settle();
        // The count is taken after the queue dialog is closed by back.
        int asked = host.server.count.get("IndexAggregateAssignGroupMember");
        ((CTGroupRobotChatFragment) chat(screen)).onEvent(new ChatLink("IM8", "{}"));
        // A ChatLink for IM8 starts another hand-off. The count must rise by at least two, so
        // polling resumes even though the earlier queue was closed.
        assertTrue(TourHost.idleUntil(() -> host.server.count.get("IndexAggregateAssignGroupMember") > asked + 1));
    }

    private CTRobotGroupActivity open(String call) throws Exception {
        host.call(call);
        // Builds and settles whatever activity the Bus call started, typed by the caller as the
        // robot group screen.
        return host.open(host.started());
    }

    private static Fragment chat(CTRobotGroupActivity screen) {
        // Null while no chat fragment is added, as while queued or out of service.
        return screen.getSupportFragmentManager().findFragmentById(R.id.cttour_robot_groupchat_fragment);
    }

    private static boolean shows(View root, String text) {
        List<String> texts = new ArrayList<>();
        TourHost.texts(root, texts, false);
        return texts.stream().anyMatch(t -> t.endsWith(": " + text));
    }

    /** Any shown window (screens, dialogs, popups) shows the text. */
    private static boolean windowShows(String text) {
        return WindowManagerGlobal.getInstance().getWindowViews().stream().anyMatch(w -> shows(w, text));
    }

    /** The shown view with this id in any window, or null. */
    private static View window(int id) {
        // Only a shown view counts, so a layer that is still attached but hidden reads as null.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) return view;
        }
        return null;
    }
}
