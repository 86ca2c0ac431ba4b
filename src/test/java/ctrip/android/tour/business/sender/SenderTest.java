/*
 * Robolectric tests that drive request senders against the TourHost rule. host.reply sets a canned
 * reply per service name. The tests read host.server.received as the last request body each
 * service got, and host.server.count as how many requests it got. TourHost.idleUntil is asserted
 * to reach its condition, so each check waits for the asynchronous request and callback. They
 * check request bodies, the boolean passed to callbacks, and a null callback.
 */
package ctrip.android.tour.business.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.im.TourHost;
import ctrip.android.tour.im.sender.AdvisorSummarySend;
import ctrip.android.tour.im.sender.ChatSessionSourceInfoSender;
import ctrip.android.tour.im.sender.JoinGroupSender;
import ctrip.android.tour.im.sender.LeaderInfoSender;
import ctrip.android.tour.im.sender.MenuQuestionQuery;
import ctrip.android.tour.im.sender.UserDisabledInfoSender;

@RunWith(RobolectricTestRunner.class)
public class SenderTest {

    @Rule
    public TourHost host = new TourHost();

    @Test
    public void joinGroupPostsItsBodyAndReadsTheStatus() throws Exception {
        // A reply with Status true is expected to reach the callback as ok.
        host.reply("IndexApplyJoinGroup", "{'Status': true}");
        final AtomicReference<Boolean> status = new AtomicReference<>();
        BaseSend.CallBackObject callBack = new BaseSend.CallBackObject() {
            @Override
            public void CallbackFunction(boolean ok, Object obj) {
                status.set(ok);
            }
        };
        JoinGroupSender first = new JoinGroupSender("u1", "g1");
        // A second sender with other ids is built before the first one sends, so the body checks
        // show the first keeps its own ids.
        new JoinGroupSender("u2", "g2");
        first.requestJoin(callBack);
        assertTrue(TourHost.idleUntil(() -> status.get() != null));
        assertEquals(Boolean.TRUE, status.get());
        JSONObject body = new JSONObject(host.server.received.get("IndexApplyJoinGroup"));
        assertEquals("u1", body.getString("UID"));
        assertEquals("g1", body.getString("Gid"));

        // A reply without Status is expected to give ok false.
        host.reply("IndexApplyJoinGroup", "{}");
        status.set(null);
        first.requestJoin(callBack);
        assertTrue(TourHost.idleUntil(() -> status.get() != null));
        assertEquals(Boolean.FALSE, status.get());
    }

    @Test
    public void repliesWithoutTheirDataAreFailuresEvenWithoutACallback() throws Exception {
        // Replies that are not JSON must give ok false; the source-info reply is used for the
        // null-callback request below.
        host.reply("IndexVtmImGetLeaderInfo", "not json").reply("IndexVtmImGetUserDisabledInfo", "not json")
                .reply("IndexVtmImChatSessionSourceGetInfo", "{'sourceType': 0}");
        final AtomicReference<Boolean> leaders = new AtomicReference<>();
        final AtomicReference<Boolean> disabled = new AtomicReference<>();
        LeaderInfoSender.getInstance("u1", "g1").requestLeaders(new BaseSend.CallBackObject() {
            @Override
            public void CallbackFunction(boolean ok, Object obj) {
                leaders.set(ok);
            }
        });
        UserDisabledInfoSender.getInstance().requestDisabledInfo(new BaseSend.CallBackObject() {
            @Override
            public void CallbackFunction(boolean ok, Object obj) {
                disabled.set(ok);
            }
        });
        assertTrue(TourHost.idleUntil(() -> leaders.get() != null && disabled.get() != null));
        assertEquals(Boolean.FALSE, leaders.get());
        assertEquals(Boolean.FALSE, disabled.get());

        // With a null callback, the test can only wait for the request to arrive before calling
        // settle.
        ChatSessionSourceInfoSender.getInstance("u2", "s1").requestSourceInfo(null);
        assertTrue(TourHost.idleUntil(() -> host.server.received.containsKey("IndexVtmImChatSessionSourceGetInfo")));
        TourHost.settle();
    }

    @Test
    public void requestBodiesCarryTheirOwnLists() throws Exception {
        // The uid given to obtain is expected as the first entry of the body's uids array.
        AdvisorSummarySend.obtain("u2").sendRequest(null);
        assertTrue(TourHost.idleUntil(() -> host.server.received.containsKey("IndexGetAdvisorSummaryListByUids")));
        assertEquals("u2", new JSONObject(host.server.received.get("IndexGetAdvisorSummaryListByUids")).getJSONArray("uids").getString(0));

        // Quotes are swapped so the destination list is valid JSON. A list of destination objects
        // yields their ids, an orderInfo destinationIdList yields its ids, and neither yields
        // none.
        assertEquals("[7]", menuQuestionDestinations("{}", "[{'DestinationID': 7, 'SourceType': 1}]".replace('\'', '"'), 1));
        assertEquals("[5]", menuQuestionDestinations("{'destinationIdList': '[5]'}".replace('\'', '"'), "", 2));
        assertEquals("[]", menuQuestionDestinations("{}", "", 3));
        // The body's pageSize is expected to be 10.
        assertEquals(10, new JSONObject(host.server.received.get("IndexQueryMenuQuestions")).getInt("pageSize"));
    }

    /** The destination ids of the menu question request that one createWithParams builds. */
    private String menuQuestionDestinations(String orderInfo, String destinationListJson, int sent) throws Exception {
        MenuQuestionQuery.createWithParams(orderInfo, 1, 1, destinationListJson, "d1", 9).requestMenuQuestions(null);
        // sent is the number of calls made so far in this test, so the body read next belongs to
        // this call, not to an earlier one.
        assertTrue(TourHost.idleUntil(() -> host.server.count.getOrDefault("IndexQueryMenuQuestions", 0) == sent));
        JSONObject body = new JSONObject(host.server.received.get("IndexQueryMenuQuestions"));
        List<Integer> ids = new ArrayList<>();
        JSONArray destinations = body.optJSONArray("destinations");
        // The loop guard makes a missing destinations array give "[]".
        for (int i = 0; destinations != null && i < destinations.length(); i++) ids.add(destinations.getJSONObject(i).getInt("destinationID"));
        return ids.toString();
    }

    @Test
    public void serviceWithNoAnswerIsAFailure() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        // No reply is set for this service.
        TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM,
                RequestUrlsEnum.IndexVtmImGetUserIntegral, "{}", new TourHttpCallBack() {
                    @Override
                    public void onResponse(String responseText) {
                        result.set(responseText);
                    }

                    @Override
                    public void onFailure(TourHttpFailure failure) {
                        result.set(failure);
                    }
                });
        assertTrue(TourHost.idleUntil(() -> result.get() != null));
        // onResponse stores a String and onFailure the failure object, so the type shows which one
        // ran; a 404 is expected in the message.
        assertTrue(result.get() instanceof TourHttpFailure);
        assertTrue(((TourHttpFailure) result.get()).getMessage().contains("404"));
    }
}
