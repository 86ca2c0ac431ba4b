package ctrip.android.tour.im;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.tour.R;
import ctrip.android.tour.im.ui.LatestActivity;

@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    @Rule
    public TourHost host = new TourHost();

    @Test
    public void messageListOpensThroughTheBusWithTheConversationsNewestFirst() throws Exception {
        host.write("im.json", "{'users': [{'userId': 'u2', 'nick': 'Ann'}],"
                + " 'groups': [{'groupId': 'g1', 'groupName': 'Trip', 'members': [{'userId': 'u1', 'userRole': 0}]}],"
                + " 'conversations': [{'partnerId': 'u2', 'type': 'chat'}, {'partnerId': 'g1', 'type': 'groupchat'}],"
                + " 'messages': [{'messageId': 'm1', 'partnerId': 'u2', 'senderId': 'u2', 'type': '0', 'content': {'text': 'Hi'}, 'sentTime': 2000},"
                + " {'messageId': 'm2', 'partnerId': 'g1', 'senderId': 'u1', 'type': '0', 'content': {'text': 'Go'}, 'sentTime': 1000}]}");
        host.call("tourim/tour_message");
        Intent intent = host.started();
        assertEquals(LatestActivity.class.getName(), intent.getComponent().getClassName());

        LatestActivity list = host.open(intent);
        ListView rows = list.findViewById(R.id.xlistview_conversations);
        int first = rows.getHeaderViewsCount();
        assertEquals(2, rows.getAdapter().getCount() - first - rows.getFooterViewsCount());
        assertEquals("u2", ((IMConversation) rows.getAdapter().getItem(first)).getPartnerId());
        assertEquals("g1", ((IMConversation) rows.getAdapter().getItem(first + 1)).getPartnerId());
    }
}
