package ctrip.android.tour.business.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.im.sender.JoinGroupSender;
import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SenderTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private final BackendServer server = new BackendServer();

    @Before
    public void startServer() throws Exception {
        File dir = data.newFolder("server");
        Files.write(new File(dir, "IndexApplyJoinGroup.json").toPath(), "{\"Status\":true}".getBytes("UTF-8"));
        System.setProperty("tour.standin.data", data.getRoot().getPath());
        System.setProperty("tour.server.url", server.start());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void joinGroupPostsItsBodyAndReadsTheStatus() throws Exception {
        final AtomicReference<Boolean> status = new AtomicReference<>();
        new JoinGroupSender("u1", "g1").requestJoin(new BaseSend.CallBackObject() {
            @Override
            public void CallbackFunction(boolean ok, Object obj) {
                status.set(ok);
            }
        });
        idleUntil(status);
        assertEquals(Boolean.TRUE, status.get());
        JSONObject body = new JSONObject(server.received.get("IndexApplyJoinGroup"));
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
        idleUntil(result);
        assertTrue(result.get() instanceof TourHttpFailure);
        assertTrue(((TourHttpFailure) result.get()).getMessage().contains("404"));
    }

    private static void idleUntil(AtomicReference<?> result) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no callback within 10 s", result.get());
    }
}
