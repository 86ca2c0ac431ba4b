/*
 * Drives the conversation list screen from end to end under Robolectric. Each test writes a JSON
 * fixture of users, groups, conversations and messages through the TourHost rule, calls a bus
 * path, opens the activity that call started, and checks the rows behind the list. The helpers
 * read partner ids from the items that sit between the ListView's header and footer views. They
 * also map an adapter index to an on-screen child and replay gestures as down, move and up events
 * at y = 10. Every gesture ends in TourHost.settle, so queued main-thread work runs before the
 * next assertion reads the screen.
 */
package ctrip.android.tour.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.tour.R;
import ctrip.android.tour.im.activity.CTGroupChatActivity;
import ctrip.android.tour.im.activity.CTGroupDetailSetActivity;
import ctrip.android.tour.im.activity.CTSingleChatActivity;
import ctrip.android.tour.im.adapter.ConversationAdapter;
import ctrip.android.tour.im.ui.LatestActivity;

@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    /**
     * Shared fixture: one user u2, one group g1 with member u1, a conversation with each, and one
     * message in each conversation. u2's message has sentTime 2000 and g1's has 1000, so a
     * newest-first list shows u2 before g1.
     */
    private static final String IM = "{'users': [{'userId': 'u2', 'nick': 'Ann', 'bizType': 4}],"
            + " 'groups': [{'groupId': 'g1', 'groupName': 'Trip', 'members': [{'userId': 'u1', 'userRole': 0}]}],"
            + " 'conversations': [{'partnerId': 'u2', 'type': 'chat'}, {'partnerId': 'g1', 'type': 'groupchat'}],"
            + " 'messages': [{'messageId': 'm1', 'partnerId': 'u2', 'senderId': 'u2', 'type': '0', 'content': {'text': 'Hi'}, 'sentTime': 2000},"
            + " {'messageId': 'm2', 'partnerId': 'g1', 'senderId': 'u1', 'type': '0', 'content': {'text': 'Go'}, 'sentTime': 1000}]}";

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own TourHost
     * rule.
     */
    @Rule
    public TourHost host = new TourHost();

    @Test
    public void messageListOpensThroughTheBusWithTheConversationsNewestFirst() throws Exception {
        // The fixture is written before the bus call, so the screen that the call opens reads this
        // data.
        host.write("im.json", IM);
        host.call("tourim/tour_message");
        // host.started() hands back the next intent that the call launched; here it must target
        // the conversation list.
        Intent intent = host.started();
        assertEquals(LatestActivity.class.getName(), intent.getComponent().getClassName());

        LatestActivity list = host.open(intent);
        // u2 comes before g1 because its message is newer (2000 against 1000).
        assertEquals(Arrays.asList("u2", "g1"), partners(list));

        // touch with the single pair 10, 10 sends a down and an up at the same x, a plain tap.
        // Tapping row 1 (the group g1) must start the group chat screen with the id in the "gid"
        // extra.
        touch(row(list, 1).findViewById(R.id.rl_cotentLayout), 10, 10);
        Intent chat = host.started();
        assertEquals(CTGroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("g1", chat.getStringExtra("gid"));
    }

    @Test
    public void withNoConversationsTheEmptyViewShows() throws Exception {
        // An empty JSON object gives no conversations, so the empty placeholder must show and the
        // list view must be gone.
        host.write("im.json", "{}");
        host.call("tourim/tour_message");
        LatestActivity list = host.open(host.started());
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_conversation_view).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.xlistview_conversations).getVisibility());
    }

    @Test
    public void rowsDeletedTogetherBothLeaveAndARecycledRowShowsOnlyItsOwnSubject() throws Exception {
        // The first replace inserts a threads array ahead of messages. The second tags only the u2
        // message (the one with sentTime 2000) with thread t1, so only row 0 has a subject.
        host.write("im.json", IM.replace("'messages': [", "'threads': [{'threadId': 't1', 'subject': 'Order 42'}], 'messages': [")
                .replace("'sentTime': 2000", "'sentTime': 2000, 'threadId': 't1'"));
        host.call("tourim/tour_message");
        LatestActivity list = host.open(host.started());
        ListView rows = list.findViewById(R.id.xlistview_conversations);
        ConversationAdapter adapter = (ConversationAdapter) ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
        // Row 0 is built with no convertView, so it gets a new view whose subtitle carries the
        // thread subject.
        View recycled = adapter.getView(0, null, rows);
        assertEquals("Order 42", ((TextView) recycled.findViewById(R.id.tv_conversation_subtitle)).getText().toString());
        // The same view is passed back as convertView for row 1 (g1, no thread). The adapter must
        // clear the subtitle instead of keeping "Order 42" from the recycled row.
        adapter.getView(1, recycled, rows);
        assertEquals("", ((TextView) recycled.findViewById(R.id.tv_conversation_subtitle)).getText().toString());

        // Both rows are clicked before anything settles, so the second delete starts while the
        // first may still be pending. The empty list afterwards shows that both deletions took
        // effect.
        row(list, 0).findViewById(R.id.conversation_content_layout).performClick();
        row(list, 1).findViewById(R.id.conversation_content_layout).performClick();
        TourHost.settle();
        assertEquals(Arrays.asList(), partners(list));
    }

    @Test
    public void aSwipedRowIsDeletedOrAToastTellsOfTheFailure() throws Exception {
        host.write("im.json", IM);
        host.call("tourim/tour_message");
        LatestActivity list = host.open(host.started());

        // Swiping row 0 removes u2. The row now at index 0 must hold g1, titled with its group
        // name and shown, and the store must have lost u2 as well.
        swipeAndDelete(row(list, 0));
        assertEquals(Arrays.asList("g1"), partners(list));
        assertEquals("Trip", ((TextView) row(list, 0).findViewById(R.id.tv_conversation_title)).getText().toString());
        assertTrue(row(list, 0).isShown());
        // This reads the store itself, so the removal reached the database and not only the
        // adapter.
        assertEquals(Arrays.asList("g1"), partners(CTChatMessageDbStore.instance().conversations()));

        // g1 is removed from the store behind the screen, so the next swipe delete fails. The
        // screen must show the failure toast and keep the row.
        CTChatMessageDbStore.instance().deleteConversation("g1", false);
        swipeAndDelete(row(list, 0));
        assertEquals(list.getString(R.string.im_conversation_delete_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("g1"), partners(list));
    }

    @Test
    public void pagesOf100Then20MoreAndPullingReloadsTheFirst100() throws Exception {
        // Builds 130 messages, for partners u1..u130, with sentTime i * 1000 and an empty
        // conversations array. Each partner's conversation therefore comes from its message alone,
        // and newest first puts u130 on top.
        StringBuilder im = new StringBuilder("{'conversations': [], 'messages': [");
        for (int i = 1; i <= 130; i++) {
            im.append(i > 1 ? "," : "").append("{'messageId': 'm").append(i).append("', 'partnerId': 'u").append(i)
                    .append("', 'senderId': 'u1', 'type': '0', 'content': {'text': 'x'}, 'sentTime': ").append(i * 1000).append('}');
        }
        host.write("im.json", im.append("]}").toString());
        host.call("tourim/tour_message");
        LatestActivity list = host.open(host.started());
        // The first page stops at 100 rows, u130 down to u31.
        assertEquals(100, partners(list).size());
        assertEquals("u130", partners(list).get(0));

        ListView rows = list.findViewById(R.id.xlistview_conversations);
        // Selecting near the end brings the footer on screen; its first child is the control that
        // loads the next page.
        rows.setSelection(rows.getCount() - 2);
        TourHost.settle();
        ViewGroup footer = (ViewGroup) rows.getChildAt(rows.getChildCount() - 1);
        footer.getChildAt(0).performClick();
        // The next page adds 20 rows, so index 119 is u11 (130 − 119).
        assertTrue(TourHost.idleUntil(() -> partners(list).size() == 120));
        assertEquals("u11", partners(list).get(119));

        rows.setSelection(0);
        TourHost.settle();
        // Back at the top, a drag from y = 10 to y = 400 in 20-pixel moves is a pull-down. The
        // refresh reloads only the first 100 rows, dropping the 20 that the footer added.
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 30; y <= 400; y += 20) {
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
        assertTrue(TourHost.idleUntil(() -> partners(list).size() == 100));
        assertEquals("u130", partners(list).get(0));
    }

    @Test
    public void aPersonCardSharedThroughTheBusLeavesThePersonOutAndIsSentToThePickedGroup() throws Exception {
        host.write("im.json", IM);
        // The share-card call names u2 as the shared person. The picker leaves u2 out, so only g1
        // is offered.
        host.call("tourim/tour_shareinfo_card?nickname=Bob&location=Paris&avatar=a.png&infourl=http://info/b&uid=u2");
        LatestActivity list = host.open(host.started());
        assertEquals(Arrays.asList("g1"), partners(list));

        // Picking g1 opens its group chat, which sends the pending card. The card's title,
        // content, image and link come from the nickname, location, avatar and infourl query
        // values, in that order.
        touch(row(list, 0).findViewById(R.id.rl_cotentLayout), 10, 10);
        Intent chat = host.started();
        assertEquals(CTGroupChatActivity.class.getName(), chat.getComponent().getClassName());
        host.open(chat);
        IMCardMessage card = (IMCardMessage) CTChatMessageDbStore.instance().latestMessageForConversation("g1").getContent();
        assertEquals(Arrays.asList("Bob", "Paris", "a.png", "http://info/b"),
                Arrays.asList(card.getTitle(), card.getContent(), card.getImageUrl(), card.getClickUrl()));
    }

    @Test
    public void theGroupCardSharedFromGroupSettingsIsSentToThePickedPerson() throws Exception {
        host.write("im.json", IM);
        // Settings for g1 are opened directly with the "GID" extra, not through the bus.
        CTGroupDetailSetActivity settings = host.open(new Intent(RuntimeEnvironment.getApplication(),
                CTGroupDetailSetActivity.class).putExtra("GID", "g1"));
        // Clicking the view with this id must start the list screen that the next line opens.
        settings.findViewById(1913061491).performClick();
        LatestActivity list = host.open(host.started());
        // In this mode the list carries a different title and offers only u2, leaving out the
        // group being shared.
        assertEquals("发送给", ((TextView) list.findViewById(R.id.ctrip_chat_title)).getText().toString());
        assertEquals(Arrays.asList("u2"), partners(list));

        touch(row(list, 0).findViewById(R.id.rl_cotentLayout), 10, 10);
        Intent chat = host.started();
        assertEquals(CTSingleChatActivity.class.getName(), chat.getComponent().getClassName());
        host.open(chat);
        IMCardMessage card = (IMCardMessage) CTChatMessageDbStore.instance().latestMessageForConversation("u2").getContent();
        assertEquals("Trip", card.getTitle());
        // The card carries the group's name, and its link ends in the join path for g1.
        assertTrue(card.getClickUrl().endsWith("vacations/vtm/joinGroup?gid=g1"));
    }

    /**
     * Collects only the adapter items between the header and footer counts, so header and footer
     * views never appear in the result; with no rows it returns an empty list.
     */
    private static List<String> partners(LatestActivity list) {
        ListView rows = list.findViewById(R.id.xlistview_conversations);
        List<IMConversation> shown = new ArrayList<>();
        for (int i = rows.getHeaderViewsCount(); i < rows.getCount() - rows.getFooterViewsCount(); i++) {
            shown.add((IMConversation) rows.getItemAtPosition(i));
        }
        return partners(shown);
    }

    private static List<String> partners(List<IMConversation> conversations) {
        List<String> ids = new ArrayList<>();
        for (IMConversation conversation : conversations) ids.add(conversation.getPartnerId());
        return ids;
    }

    /**
     * Child views are counted from the first visible position with the headers included. For
     * example, with one header, first visible position 0 and index 1, the child is 2. getChildAt
     * returns null when the row is off screen.
     */
    private static View row(LatestActivity list, int index) {
        ListView rows = list.findViewById(R.id.xlistview_conversations);
        return rows.getChildAt(rows.getHeaderViewsCount() + index - rows.getFirstVisiblePosition());
    }

    /** A finger down at the first x, moved through the others, up at the last. */
    private static void touch(View view, float... xs) throws InterruptedException {
        // Every event shares one down time and event time, and y stays at 10.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            // The first x is a DOWN and the last is an UP, with MOVEs in between. With one x only
            // a DOWN is sent, since i == 0 is checked first; with two x values the result is a
            // tap.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs[i], 10, 0));
        }
        TourHost.settle();
    }

    /** Swipes the row open and taps the delete area it shows. */
    private static void swipeAndDelete(View row) throws InterruptedException {
        // Drags the content layer left by 180 px, from width − 20 to width − 200, and lifts at
        // width − 200. It then taps the row at width − 10, where the swipe uncovered the delete
        // area.
        float width = row.getWidth();
        touch(row.findViewById(R.id.rl_cotentLayout), width - 20, width - 200, width - 200);
        touch(row, width - 10, width - 10);
    }
}
