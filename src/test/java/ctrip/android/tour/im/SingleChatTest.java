/*
 * Tests the one-to-one chat opened through the Bus path tour_chat. The opener checks that the
 * started intent targets CTSingleChatActivity before opening it, and the find helpers walk the
 * window's decor view for visible text. The tests cover sending a stored message with its thread
 * and biz type, the sign-out redirect, refusal by the advisor's sensitive words, the travel-mate
 * source card, and the order card tap. That tap either shows the tips or starts a new chat with
 * the advisor. Sent messages are read back from the message store for partner u2.
 */
package ctrip.android.tour.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.tour.im.activity.CTSingleChatActivity;

@RunWith(RobolectricTestRunner.class)
public class SingleChatTest {

    /**
     * Ann (u2) with one incoming message, Hello, in a one-to-one conversation with the signed-in
     * user u1.
     */
    private static final String IM = "{'users': [{'userId': 'u1', 'nick': 'Me'}, {'userId': 'u2', 'nick': 'Ann'}],"
            + " 'conversations': [{'partnerId': 'u2', 'type': 'chat'}],"
            + " 'messages': [{'messageId': 'm1', 'partnerId': 'u2', 'senderId': 'u2', 'type': '0', 'content': {'text': 'Hello'}, 'sentTime': 1000}]}";

    @Rule
    public TourHost host = new TourHost();

    /**
     * Set by open and read by find and send, so each test calls open first.
     */
    private Activity chat;

    private void open(String query) throws Exception {
        host.call("tourim/tour_chat?" + query);
        Intent intent = host.started();
        assertEquals(CTSingleChatActivity.class.getName(), intent.getComponent().getClassName());
        chat = host.open(intent);
    }

    /** The first visible view of this type whose text contains text. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Searches depth first and skips invisible subtrees. The type must be a TextView subtype,
        // since the text is read after the instance check; an empty text matches any view of that
        // type.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view) && ((TextView) view).getText().toString().contains(text)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View find(String text) {
        return find(chat.getWindow().getDecorView(), TextView.class, text);
    }

    private void send(String text) throws Exception {
        // An empty text matches the first visible EditText, the message input.
        find(chat.getWindow().getDecorView(), EditText.class, "").setText(text);
        find("Send").performClick();
        TourHost.settle();
    }

    private List<IMMessage> stored() {
        // Index 0 holds the IM data's Hello, so the first message sent is at index 1.
        return CTChatMessageDbStore.instance().messages("u2");
    }

    @Test
    public void chatOpensThroughTheBusAndSendsOnItsThread() throws Exception {
        host.write("im.json", IM);
        // bizType 4 from the query is stored on the sent message as the string "4".
        open("uid=u2&bizType=4");
        assertNotNull(find("Ann"));
        assertNotNull(find("Hello"));

        send("Hi there");
        IMMessage sent = stored().get(1);
        assertEquals("Hi there", ((IMTextMessage) sent.getContent()).getText());
        assertFalse(sent.getThreadId().isEmpty());
        assertEquals("4", sent.getBizType());
        assertNotNull(find("Hi there"));
    }

    @Test
    public void aSignedOutUserIsSentToSignInAndTheChatCloses() throws Exception {
        // An empty userID counts as signed out. The chat finishes and asks the login module to
        // sign in, which hostCalls records.
        host.write("user.json", "{'userID': ''}");
        open("uid=u2&bizType=4");
        assertTrue(chat.isFinishing());
        assertTrue(host.hostCalls.contains("login/jumpToMemberLoginWithBlock"));
    }

    @Test
    public void aTextWithTheAdvisorsSensitiveWordIsRefusedWithAToast() throws Exception {
        host.write("im.json", IM);
        // The advisor's role 3 is in FilterRoleList, so "wechat" becomes a blocked word for this
        // chat.
        host.reply("IndexGetIMChatSummary", "{'Data': {'AdvisorInfo': {'AdvisorId': '7', 'AdvisorRoleList': [{'AdvisorRoleId': 3}]},"
                + " 'AdvisorSensitiveWordsInfo': {'FilterRoleList': ['3'], 'SensitiveWordsList': ['wechat'], 'Version': '1'}}}");
        open("uid=u2&bizType=4");

        send("add my wechat");
        assertEquals("您的消息中包含了违规内容，无法发送给对方。", ShadowToast.getTextOfLatestToast());
        // The refused text is not stored, so only Hello remains; the clean text that follows
        // raises the count to 2.
        assertEquals(1, stored().size());
        send("fine");
        assertEquals(2, stored().size());
    }

    @Test
    public void aChatFromTheTravelMatesShowsTheSessionSourceCardWithItsLink() throws Exception {
        host.write("im.json", IM);
        // comefrom=1 asks for the session source. Source type 2 shows the travel-mate card with
        // its departure and destination, and its link opens the given url.
        host.reply("IndexVtmImChatSessionSourceGetInfo", "{'sourceType': 2, 'departureName': 'Shanghai', 'destinationName': 'Tokyo',"
                + " 'url': 'http://h5.example/mate', 'IsSameCity': true, 'IsSameStar': false}");
        open("uid=u2&bizType=4&comefrom=1");
        assertNotNull(find("旅友结伴"));
        assertNotNull(find("Shanghai - Tokyo"));

        find("Open").performClick();
        assertEquals("http://h5.example/mate", host.started().getStringExtra("url"));
    }

    @Test
    public void aTapOnAnOrderCardHandsTheChatToTheAdvisorOrShowsTheTips() throws Exception {
        // Adds a second message of type 7, a CTL01 order card with orderId 42, inserted before the
        // single "]}" that closes the message list.
        host.write("im.json", IM.replace("]}", ", {'messageId': 'm2', 'partnerId': 'u2', 'senderId': 'u2', 'type': '7', 'bizType': '4', 'sentTime': 2000,"
                + " 'content': {'title': 'Order 42', 'desc': 'Tokyo', 'action': 'CTL01', 'ext': {'extendInfo': {'orderId': 42}}}}]}"));
        // A null processor, with outServiceInfo given as a JSON string, makes the tap toast its
        // tips; the request must still carry OrderId 42.
        host.reply("IndexGetAdvisorEventV2New", "{'data': {'processorUID': null, 'outServiceInfo': '{\\'tips\\': \\'All busy\\'}'}}");
        open("uid=u2&bizType=4");

        ((View) find("Order 42").getParent()).performClick();
        TourHost.settle();
        assertEquals("All busy", ShadowToast.getTextOfLatestToast());
        assertTrue(host.server.received.get("IndexGetAdvisorEventV2New").contains("\"OrderId\":42"));

        // With processor u3, the tap starts a new chat with u3 at biz type 4 and finishes this
        // one.
        host.reply("IndexGetAdvisorEventV2New", "{'data': {'processorUID': 'u3'}}");
        ((View) find("Order 42").getParent()).performClick();
        TourHost.settle();
        Intent advisor = host.started();
        assertEquals(CTSingleChatActivity.class.getName(), advisor.getComponent().getClassName());
        assertEquals("u3", advisor.getStringExtra("uid"));
        assertEquals(4, advisor.getIntExtra("bizType", 0));
        assertTrue(chat.isFinishing());
    }
}
