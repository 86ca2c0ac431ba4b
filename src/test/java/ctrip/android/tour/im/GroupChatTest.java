/*
 * Exercises the group chat for g1, opened through the bus. groupIntent writes a fixture with five
 * members and two messages, calls the group chat path with bizType 1001 and returns the started
 * intent; most tests open it straight away with openGroup. The helpers search view trees
 * recursively for a view type or an exact text, open the member chooser by typing "@", and open
 * settings through the "..." button. The checks read the message store, the request bodies the
 * server recorded under each service name, toasts, and activity results handed back by hand with
 * receiveResult.
 */
package ctrip.android.tour.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.tour.R;
import ctrip.android.tour.im.activity.CTGroupChatActivity;
import ctrip.android.tour.im.activity.CTGroupDetailSetActivity;
import ctrip.android.tour.im.fragment.CTGroupChatFragment;
import ctrip.android.tour.im.ui.GroupChooseActivity;
import ctrip.android.tour.im.viewmodel.CTSystemChatExtendMessage;
import ctrip.android.tour.im.viewmodel.SystemHintHolder;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    @Rule
    public TourHost host = new TourHost();

    /** Group g1: u3 and u5 owners (role 1), u2 advisor, u4 and me (u1) members; a message and a reward notice from u3. */
    private CTGroupChatActivity openGroup() throws Exception {
        // Each call writes the fixture anew and goes through the bus again.
        return host.open(groupIntent());
    }

    private Intent groupIntent() throws Exception {
        // The roles follow the javadoc above: 0 member, 1 owner, 2 advisor. m2 has type '1007',
        // the reward notice with action NTL03, and it is newer than m1.
        host.write("im.json", "{'users': [{'userId': 'u2', 'nick': 'Wu'}, {'userId': 'u3', 'nick': 'Li'},"
                + " {'userId': 'u4', 'nick': 'Zhao'}, {'userId': 'u5', 'nick': 'Sun'}],"
                + " 'groups': [{'groupId': 'g1', 'groupName': 'Trip', 'members': [{'userId': 'u4', 'userRole': 0},"
                + " {'userId': 'u2', 'userRole': 2}, {'userId': 'u1', 'userRole': 0}, {'userId': 'u3', 'userRole': 1},"
                + " {'userId': 'u5', 'userRole': 1}]}],"
                + " 'conversations': [{'partnerId': 'g1', 'type': 'groupchat'}],"
                + " 'messages': [{'messageId': 'm1', 'partnerId': 'g1', 'senderId': 'u3', 'type': '0', 'content': {'text': 'Welcome'}, 'sentTime': 1000},"
                + " {'messageId': 'm2', 'partnerId': 'g1', 'senderId': 'u3', 'type': '1007', 'content': {'title': 'Reward', 'action': 'NTL03'}, 'sentTime': 2000}]}");
        // The bus call must report true. The intent is returned unopened so a test can also build
        // the activity through its own controller.
        assertEquals(true, host.call("tourim/tour_groupchat?gid=g1&bizType=1001"));
        Intent intent = host.started();
        assertEquals(CTGroupChatActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Depth first with a parent before its children, so get(0) is the first match in layout order.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /**
     * Only an exact, whole-text match counts. A missing label throws AssertionError, so the test
     * fails at the lookup itself.
     */
    private static View text(View root, String text) {
        for (TextView view : find(root, TextView.class))
            if (view.getText().toString().equals(text)) return view;
        throw new AssertionError("no " + text);
    }

    private static View text(Activity activity, String text) {
        return text(activity.getWindow().getDecorView(), text);
    }

    private GroupChooseActivity openChooser(CTGroupChatActivity chat) throws Exception {
        // Typing a lone "@" with the cursor after it (setSelection(1)) must start the member
        // chooser. The chooser receives the chat type 1001 that the bus call passed in.
        EditText input = find(chat.findViewById(1913061382), EditText.class).get(0);
        input.setText("@");
        input.setSelection(1);
        Intent intent = host.started();
        assertEquals(GroupChooseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1001, intent.getIntExtra("GROUP_CHAT_TYPE", 0));
        return host.open(intent);
    }

    private Activity openSettings(CTGroupChatActivity chat) throws Exception {
        // Settings are reached through a TextView that reads "...".
        text(chat, "...").performClick();
        Intent intent = host.started();
        assertEquals(CTGroupDetailSetActivity.class.getName(), intent.getComponent().getClassName());
        return host.open(intent);
    }

    @Test
    public void groupChatOpensThroughTheBusAndSendsToTheGroup() throws Exception {
        CTGroupChatActivity chat = openGroup();
        View container = chat.findViewById(1913061382);
        // The fixture's first message must be on screen.
        assertTrue(text(container, "Welcome").isShown());

        find(container, EditText.class).get(0).setText("Hello group");
        // After the Send click settles, the last stored g1 message must be the typed text. It must
        // come from u1 with bizType 1001 from the bus query, and be marked SENT.
        text(chat, "Send").performClick();
        TourHost.settle();
        List<IMMessage> messages = CTChatMessageDbStore.instance().messages("g1");
        IMMessage sent = messages.get(messages.size() - 1);
        assertEquals("Hello group", ((IMTextMessage) sent.getContent()).getText());
        assertEquals("u1", sent.getSenderJId());
        assertEquals("1001", sent.getBizType());
        assertEquals(MessageSendStatus.SENT, sent.getSendStatus());
    }

    @Test
    public void pickedMemberGoesIntoTheInput() throws Exception {
        CTGroupChatActivity chat = openGroup();
        GroupChooseActivity chooser = openChooser(chat);
        ListView list = chooser.findViewById(R.id.xlistview_imgroupmem);
        int first = list.getHeaderViewsCount();
        // Without the IsShow reply that the next test registers, the service entry stays hidden.
        assertEquals(View.GONE, chooser.findViewById(R.id.layout_imgroupmem_service).getVisibility());
        // The first row after the headers is u3 (Li), the first owner; picking it finishes the
        // chooser.
        list.performItemClick(null, first, 0);
        assertTrue(chooser.isFinishing());

        // Robolectric does not deliver results between activities, so the chooser's result is
        // passed to the chat by hand. The input must then read "@Li " with a trailing space.
        shadowOf(chat).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("@Li ", find(chat.findViewById(1913061382), EditText.class).get(0).getText().toString());
    }

    @Test
    public void memberPickerListsTheOwnersFirstWithoutMe() throws Exception {
        // With this reply the customer service entry must be shown above the member list.
        host.reply("IndexVtmImIsShowCustomerService", "{'IsShow': true}");
        GroupChooseActivity chooser = openChooser(openGroup());
        assertTrue(chooser.findViewById(R.id.layout_imgroupmem_service).isShown());
        ListView list = chooser.findViewById(R.id.xlistview_imgroupmem);
        List<String> ids = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++)
            ids.add(((IMGroupMember) list.getItemAtPosition(i)).getUserId());
        // The owners u3 and u5 come first, then u4 and u2 in fixture order, and u1 (me) is left
        // out. The fixture order is u4, u2, u1, u3, u5.
        assertEquals("[u3, u5, u4, u2]", ids.toString());
    }

    @Test
    public void aTappedRewardNoticeOpensTheRewardPageWhoseResultIsSentToTheGroup() throws Exception {
        // The leader list returns u2 at rank 12. The reward reply returns RankingIndex 12 and
        // RiseOrder 3, and the rise count must appear in the notice sent to the group.
        host.reply("IndexVtmImGetLeaderInfo", "{'LeaderInfos': [{'uid': 'u2', 'nickName': 'Wu', 'rankingIndex': 12}]}")
                .reply("IndexVtmImRewardLeaderIntegral", "{'RankingIndex': 12, 'RiseOrder': 3}");
        CTGroupChatActivity chat = openGroup();
        // Child 1 of the message list is the reward notice m2, which comes after m1 (2000 after
        // 1000); tapping it opens the reward page.
        find(chat.findViewById(1913061382), RecyclerView.class).get(0).getChildAt(1).performClick();
        Activity spare = host.open(host.started());
        ((ListView) spare.findViewById(R.id.spare_leader_list)).performItemClick(null, 0, 0);
        ((EditText) spare.findViewById(R.id.spare_quantity)).setText("12345678901");
        spare.findViewById(R.id.spare_reward).performClick();
        assertTrue(TourHost.idleUntil(spare::isFinishing));
        // received maps each service name to its request body. The trailing comma in the check
        // shows that the number ends after nine digits.
        assertTrue(host.server.received.get("IndexVtmImRewardLeaderIntegral").contains("\"Quantity\":123456789,"));

        shadowOf(chat).receiveResult(spare.getIntent(), shadowOf(spare).getResultCode(), shadowOf(spare).getResultIntent());
        TourHost.settle();
        List<IMMessage> messages = CTChatMessageDbStore.instance().messages("g1");
        String notice = ((IMCustomSysMessage) messages.get(messages.size() - 1).getContent()).getContent();
        // The notice sent to the group combines the quantity 123456789 with the rise of 3 places,
        // and keeps the action NTL03 from the original notice.
        assertTrue(notice.contains("打赏给微领队123456789积分,领队排名上升3名") && notice.contains("NTL03"));
    }

    @Test
    public void leavingTheGroupDeletesItAndClosesSettingsAndTheChat() throws Exception {
        // This reply shape counts as a successful exit; without it the exit fails, as the next
        // test shows.
        host.reply("IndexVtmImHomeApplyExitGroup", "{'ResponseStatus': {'Ack': 'Success'}, 'status': true}");
        CTGroupChatActivity chat = openGroup();
        Activity settings = openSettings(chat);
        text(settings, "Exit group").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation text is compared with the string resource behind this id.
        assertEquals(settings.getString(1678245907), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TourHost.idleUntil(settings::isFinishing));

        // The exit request must name g1, and the group's conversation must be gone from the store.
        assertTrue(host.server.received.get("IndexVtmImHomeApplyExitGroup").contains("\"gid\":\"g1\""));
        assertTrue(CTChatMessageDbStore.instance().conversations().isEmpty());
        // Settings finish with result code 1002, which is handed back to the chat by hand and
        // makes the chat finish too.
        assertEquals(1002, shadowOf(settings).getResultCode());
        shadowOf(chat).receiveResult(settings.getIntent(), 1002, null);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void settingsKeepOneFragmentWhenRecreated_aFailedExitSaysSo_aLateExitReplyIsHarmless() throws Exception {
        CTGroupChatActivity chat = openGroup();
        ActivityController<CTGroupDetailSetActivity> controller = Robolectric.buildActivity(CTGroupDetailSetActivity.class,
                new Intent(chat, CTGroupDetailSetActivity.class).putExtra("GID", "g1")).setup();
        controller.recreate();
        CTGroupDetailSetActivity settings = controller.get();
        // The test asserts that only one fragment exists after recreate.
        assertEquals(1, settings.getSupportFragmentManager().getFragments().size());

        text(settings, "Exit group").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TourHost.idleUntil(() -> "退群失败".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(settings.isFinishing());

        host.reply("IndexVtmImHomeApplyExitGroup", "{'ResponseStatus': {'Ack': 'Success'}, 'status': true}");
        text(settings, "Exit group").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper runs the confirm handling so the second request goes out.
        shadowOf(Looper.getMainLooper()).idle();
        while (host.server.count.get("IndexVtmImHomeApplyExitGroup") < 2) Thread.sleep(10);
        Thread.sleep(300); // the reply waits for the main thread, which closes the screen first
        controller.destroy();
        assertTrue(TourHost.idleUntil(() -> CTChatMessageDbStore.instance().conversations().isEmpty()));
        assertTrue(ShadowLog.getLogsForTag("TAG").stream().noneMatch(log -> log.msg.contains("NullPointerException")));
    }

    @Test
    public void bulletinsRotateUntilThePageCloses_aSystemHintShowsItsOwnText() throws Exception {
        // Two bulletins are returned, and the first must be shown once setup settles.
        host.reply("IndexVtmImGetBulletinInfos", "{'BulletinInfos': [{'title': 'First', 'content': 'a'}, {'title': 'Second', 'content': 'b'}]}");
        ActivityController<CTGroupChatActivity> controller = Robolectric.buildActivity(CTGroupChatActivity.class, groupIntent()).setup();
        TourHost.settle();
        assertTrue(text(controller.get(), "First").isShown());
        Fragment chat = controller.get().getSupportFragmentManager().getFragments().get(0);
        // The rotation thread sits in a private fragment field named noticeThread, read by
        // reflection. It must be alive while the page is open and must end within 5 seconds of
        // destroy.
        Field field = CTGroupChatFragment.class.getDeclaredField("noticeThread");
        field.setAccessible(true);
        Thread rotation = (Thread) field.get(chat);
        assertTrue(rotation.isAlive());
        controller.pause().stop().destroy();
        rotation.join(5000);
        assertFalse(rotation.isAlive());

        // One holder is bound twice with the same message object. It must show the second text,
        // and its click listener must be cleared, so nothing carries over from the first binding.
        SystemHintHolder holder = new SystemHintHolder(RuntimeEnvironment.getApplication(), "g1");
        CTSystemChatExtendMessage hint = new CTSystemChatExtendMessage();
        hint.setContent("请去设置头像");
        holder.setData(null, hint);
        hint.setContent("Welcome");
        holder.setData(null, hint);
        TextView shown = holder.itemView.findViewById(R.id.textView);
        assertEquals("Welcome", shown.getText().toString());
        assertFalse(shown.hasOnClickListeners());
    }

    @Test
    public void ownerCannotLeave() throws Exception {
        // The current user becomes u3, an owner. Exit must show the toast for this string id, open
        // no confirmation dialog, and keep settings open.
        host.write("user.json", "{'userID': 'u3', 'nickName': 'Li'}");
        Activity settings = openSettings(openGroup());
        text(settings, "Exit group").performClick();
        TourHost.settle();
        assertEquals(settings.getString(1678245935), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void disabledUserGetsNoPortraitAvatarOrSettings() throws Exception {
        // The user is marked disabled and u3 is named as guide. Tapping or long-pressing the
        // portrait, tapping the avatar in the first message row and tapping "..." must start
        // nothing, open no popup and insert no mention.
        host.reply("IndexVtmImGetUserDisabledInfo", "{'isDisabled': true}");
        host.reply("IndexVtmImGetGroupGuide", "{'ResponseStatus': {'Ack': 'Success'}, 'identityType': 1, 'guideUid': 'u3'}");
        CTGroupChatActivity chat = openGroup();
        View portrait = chat.findViewById(1913061389);
        // The portrait is visible; only its taps must have no effect.
        assertTrue(portrait.isShown());
        portrait.performClick();
        portrait.performLongClick();
        RecyclerView messages = find(chat.findViewById(1913061382), RecyclerView.class).get(0);
        find(messages.getChildAt(0), ImageView.class).get(0).performClick();
        text(chat, "...").performClick();
        TourHost.settle();

        assertNull(host.started());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertEquals("", find(chat.findViewById(1913061382), EditText.class).get(0).getText().toString());
    }
}
