/*
 * Tests the single-chat robot service screen reached through the Bus path tour_chat_robot_v2. The
 * opener writes an order into storage, checks that the started intent carries robot2, and opens
 * CTSingleChatActivity. Replies to the advisor-event, menu and question services decide the
 * outcome: the robot's menu, a queue before the agent chat fragment replaces the robot area, or an
 * out-of-service or network dialog. Helpers read the answer list from its newest end and flatten
 * the latest dialog into its texts. One test drives MenuAdapter2 and ViewListPagerAdapter directly
 * to check the page dots and page rebuilding.
 */
package ctrip.android.tour.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ctrip.android.tour.R;
import ctrip.android.tour.im.activity.CTSingleChatActivity;
import ctrip.android.tour.im.adapter.MenuAdapter2;
import ctrip.android.tour.im.adapter.ViewListPagerAdapter;
import ctrip.android.tour.im.model.MenuInfoDTO;

@RunWith(RobolectricTestRunner.class)
public class RobotServiceTest {

    @Rule
    public TourHost host = new TourHost();

    /**
     * A successful menu reply with one level-1 question, shown by the robot as a menu card.
     */
    private static final String MENU = "{'isSuccess': true, 'menuList': [{'menuID': 1, 'question': 'How do I pay?', 'menuLevel': 1}]}";

    /** Stores the order as another module does, calls the Bus and opens the robot screen. */
    private CTSingleChatActivity open() throws Exception {
        // The order goes under the tour key as TOUR_CHAT_ROBOT_V2, with productId 1001 and orderId
        // 42.
        host.write("storage.json", "{'tour': {'TOUR_CHAT_ROBOT_V2': {'productId': 1001, 'orderId': 42}}}");
        host.call("tourim/tour_chat_robot_v2");
        Intent intent = host.started();
        assertEquals("robot2", intent.getStringExtra("robot"));
        return host.open(intent);
    }

    private static MenuInfoDTO row(CTSingleChatActivity robot, int fromEnd) {
        ListView list = robot.findViewById(R.id.answer_list);
        // fromEnd counts back from the newest row; in a list of three, fromEnd 0 reads index 2 and
        // fromEnd 2 reads index 0.
        return (MenuInfoDTO) list.getAdapter().getItem(list.getAdapter().getCount() - 1 - fromEnd);
    }

    private static void type(CTSingleChatActivity robot, String text) {
        ((EditText) robot.findViewById(R.id.message_input)).setText(text);
        robot.findViewById(R.id.send_btn).performClick();
    }

    private static String dialogTexts() {
        List<String> texts = new ArrayList<>();
        // getLatestDialog gives the most recent dialog. texts lists visible views in tree order as
        // "Class: text", so the string reads like "[TextView: Busy, Button: …]".
        TourHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts, false);
        return texts.toString();
    }

    /** True once the chat with the agent has taken the robot screen's place. */
    private static boolean chatsWith(CTSingleChatActivity robot, String agent) {
        Fragment chat = robot.getSupportFragmentManager().findFragmentById(R.id.chat_container);
        // The robot UI in ai_container must be gone, and the fragment in chat_container must carry
        // the agent's id as its uid argument.
        return robot.findViewById(R.id.ai_container).getVisibility() == View.GONE
                && chat != null && agent.equals(chat.getArguments().getString("uid"));
    }

    @Test
    public void robotModeShowsTheMenuAndAnswersATypedQuestion() throws Exception {
        // isSelfMenu with an event id keeps robot mode, so the menu and then typed questions are
        // sent to the robot.
        host.reply("IndexGetAdvisorEventV2New", "{'data': {'isSelfMenu': true, 'eventID': 7}}");
        host.reply("IndexQueryMenuQuestions", MENU);
        host.reply("IndexQuestionWithTransferFlag", "{'ResponseStatus': {'Ack': 'Success'}, 'transferFlag': false,"
                + " 'result': [{'answer': 'By card', 'aid': 'a1'}]}");
        CTSingleChatActivity robot = open();

        // The newest row is the menu card, type 53, holding MENU's question as its sub-menu.
        assertEquals(53, row(robot, 0).getType());
        assertEquals("How do I pay?", row(robot, 0).getSubMenuList().get(0).getQuestion());
        assertEquals(52, row(robot, 1).getType()); // welcome text
        assertEquals(50, row(robot, 2).getType()); // time

        // A typed question adds the question row and then the answer. transferFlag is false, so
        // the robot's answer stays in this screen.
        type(robot, "pay?");
        TourHost.settle();
        assertEquals("pay?", row(robot, 1).getQuestion());
        assertEquals(52, row(robot, 0).getType());
        assertEquals("By card", row(robot, 0).getTitle());
    }

    @Test
    public void theAgentCheckOpensTheAgentsChatAfterQueueingOrShowsTheOutOfServiceDialog() throws Exception {
        host.write("im.json", "{'users': [{'userId': 'u2', 'nick': 'Ann'}]}");
        // With no isSelfMenu, the screen queues and shows the tip. The result service then returns
        // processor u2 and a banner, which reaches the agent fragment as an argument.
        host.reply("IndexGetAdvisorEventV2New", "{'data': {'eventID': 7, 'outServiceInfo': {'queueTips': '3 ahead'}}}");
        host.reply("IndexQueryAdvisorEventResult", "{'data': {'eventID': 7, 'processorUID': 'u2', 'productInfo': {'banner': 'Tokyo'}}}");
        CTSingleChatActivity robot = open();
        assertTrue(dialogTexts().contains("3 ahead"));
        assertTrue(TourHost.idleUntil(() -> chatsWith(robot, "u2")));
        assertEquals("Tokyo", robot.getSupportFragmentManager().findFragmentById(R.id.chat_container).getArguments().getString("banner"));

        // A retail phone in the product info adds a phone button beside cancel; without it, and
        // when out of service, only a confirm button shows.
        host.reply("IndexGetAdvisorEventV2New", "{'data': {'productInfo': {'retailPhone': '4000'}, 'outServiceInfo': {'isInService': true, 'tips': 'Busy'}}}");
        open();
        assertEquals("[TextView: Busy, Button: 取消, Button: 电话咨询]", dialogTexts());

        host.reply("IndexGetAdvisorEventV2New", "{'data': {'outServiceInfo': {'isInService': true, 'tips': 'Busy'}}}");
        open();
        assertEquals("[TextView: Busy, Button: 确定]", dialogTexts());

        host.reply("IndexGetAdvisorEventV2New", "{'data': {'outServiceInfo': {'isInService': false, 'tips': 'Closed'}}}");
        open();
        assertEquals("[TextView: Closed, Button: 确定]", dialogTexts());
    }

    @Test
    public void theTransferWordOrTheRobotsFlagHandsOverToAnAgent() throws Exception {
        host.write("im.json", "{'users': [{'userId': 'u2', 'nick': 'Ann'}]}");
        // In robot mode with event 8, the transfer word skips the question service entirely. It
        // shows the transfer dialog, then the queue tip from the result service.
        host.reply("IndexGetAdvisorEventV2New", "{'data': {'isSelfMenu': true, 'eventID': 8, 'outServiceInfo': {'queueTips': '2 ahead'}}}");
        host.reply("IndexQueryMenuQuestions", MENU);
        host.reply("IndexQueryAdvisorEventResult", "{'data': {'eventID': 8, 'outServiceInfo': {'queueTips': '1 ahead'}}}");
        CTSingleChatActivity robot = open();

        type(robot, "转人工");
        assertTrue(dialogTexts().contains("正在为您转人工服务!"));
        assertTrue(TourHost.idleUntil(() -> dialogTexts().contains("1 ahead")));
        assertNull(host.server.received.get("IndexQuestionWithTransferFlag"));
        // Cancelling from the loading dialog reports event 8 to IndexEventOperateSend.
        ShadowDialog.getLatestDialog().findViewById(R.id.tour_imsdk_live_advisor_loading_cancel).performClick();
        assertTrue(TourHost.idleUntil(() -> host.server.received.containsKey("IndexEventOperateSend")));
        assertTrue(host.server.received.get("IndexEventOperateSend").contains("\"eventID\":8"));

        // Here the robot's own transferFlag hands over, and the advisor event names u2 at once, so
        // the agent chat replaces the robot.
        host.reply("IndexQuestionWithTransferFlag", "{'ResponseStatus': {'Ack': 'Success'}, 'transferFlag': true}");
        host.reply("IndexGetAdvisorEventV2New", "{'data': {'eventID': 8, 'processorUID': 'u2'}}");
        type(robot, "a person please");
        assertTrue(TourHost.idleUntil(() -> chatsWith(robot, "u2")));
    }

    @Test
    public void eachMenuRowsDotsFollowItsOwnPagerAndChangedPagesAreBuiltAnew() throws Exception {
        Context robot = host.host();
        List<MenuInfoDTO> menus = new ArrayList<>();
        // Two menu rows with eight questions each, so each row's pager has at least two pages and
        // a row of dots of its own.
        for (int row = 0; row < 2; row++) {
            List<MenuInfoDTO> questions = new ArrayList<>();
            for (int i = 1; i <= 8; i++) {
                MenuInfoDTO question = new MenuInfoDTO();
                question.setMenuID(i);
                question.setQuestion("Q" + i);
                questions.add(question);
            }
            MenuInfoDTO menu = new MenuInfoDTO();
            menu.setType(53);
            menu.setTitle("Pick one");
            menu.setSubMenuList(questions);
            menus.add(menu);
        }
        MenuAdapter2 adapter = new MenuAdapter2(robot, menus, null);
        ListView parent = new ListView(robot);
        // The second row is built after the first, so paging the first row must move the first
        // row's dots and not the last-built row's.
        View first = adapter.getView(0, null, parent);
        adapter.getView(1, null, parent);
        ((ViewPager) first.findViewById(R.id.id_im_viewPager)).setCurrentItem(1);
        ViewGroup dots = first.findViewById(R.id.ll_page_indicator);
        assertEquals(robot.getDrawable(R.drawable.chattour_dot_selected).getConstantState(), dots.getChildAt(1).getBackground().getConstantState());
        assertEquals(robot.getDrawable(R.drawable.chattour_dot_default).getConstantState(), dots.getChildAt(0).getBackground().getConstantState());

        // A one-page pager adapter. After its page is destroyed and replaced in the list,
        // notifyDataSetChanged must make instantiateItem return the new view.
        List<View> pages = new ArrayList<>(Arrays.asList(new View(robot)));
        ViewListPagerAdapter pagerAdapter = new ViewListPagerAdapter(robot, pages);
        FrameLayout container = new FrameLayout(robot);
        pagerAdapter.destroyItem(container, 0, pagerAdapter.instantiateItem(container, 0));
        pages.set(0, new View(robot));
        pagerAdapter.notifyDataSetChanged();
        assertSame(pages.get(0), pagerAdapter.instantiateItem(container, 0));
    }

    @Test
    public void theAgentCheckRetriesTwiceThenShowsTheNetworkTip() throws Exception {
        // With no reply written for the advisor-event service, the screen is expected to ask three
        // times in all and then show the network tip.
        open();
        TourHost.settle();
        assertEquals(3, (int) host.server.count.get("IndexGetAdvisorEventV2New"));
        assertEquals("[TextView: 网络异常，请重试！, Button: 确定]", dialogTexts());
    }
}
