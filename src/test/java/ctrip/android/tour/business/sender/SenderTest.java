package ctrip.android.tour.business.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.im.TourHost;
import ctrip.android.tour.im.sender.JoinGroupSender;

@RunWith(RobolectricTestRunner.class)
public class SenderTest {

    @Rule
    public TourHost host = new TourHost();

    @Test
    public void joinGroupPostsItsBodyAndReadsTheStatus() throws Exception {
        host.reply("IndexApplyJoinGroup", "{'Status': true}");
        final AtomicReference<Boolean> status = new AtomicReference<>();
        new JoinGroupSender("u1", "g1").requestJoin(new BaseSend.CallBackObject() {
            @Override
            public void CallbackFunction(boolean ok, Object obj) {
                status.set(ok);
            }
        });
        assertTrue(TourHost.idleUntil(() -> status.get() != null));
        assertEquals(Boolean.TRUE, status.get());
        JSONObject body = new JSONObject(host.server.received.get("IndexApplyJoinGroup"));
        assertEquals("u1", body.getString("UID"));
        assertEquals("g1", body.getString("Gid"));
    }

    @Test
    public void serviceWithNoAnswerIsAFailure() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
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
        assertTrue(result.get() instanceof TourHttpFailure);
        assertTrue(((TourHttpFailure) result.get()).getMessage().contains("404"));
    }
}
