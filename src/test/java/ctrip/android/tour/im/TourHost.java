package ctrip.android.tour.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ctrip.android.basebusiness.activity.CtripBaseActivity;
import ctrip.android.bus.Bus;
import ctrip.android.bus.BusObject;
import ctrip.android.tour.im.bus.TourIMBusObject;
import standin.BackendServer;

/**
 * The host's part, for the tests and the start: a data folder for the stand-ins, the backend
 * stand-in on it, the module's bus object registered, and a host activity that calls the Bus.
 */
public class TourHost extends ExternalResource {

    public final BackendServer server = new BackendServer();
    private final TemporaryFolder temp = new TemporaryFolder();
    private File data;
    private CtripBaseActivity host;

    /** As a rule: a new data folder with the signed-in user u1. */
    @Override
    protected void before() throws Throwable {
        temp.create();
        data = temp.getRoot();
        System.setProperty("tour.standin.data", data.getPath());
        write("user.json", "{\"userID\": \"u1\", \"nickName\": \"Me\"}");
        start();
    }

    /** Starts the backend stand-in on the current data folder and registers the module. */
    public void start() throws Exception {
        System.setProperty("tour.server.url", server.start());
        Bus.register(new TourIMBusObject("tourim"));
        Bus.register(new HostModule("home"));
        Bus.register(new HostModule("login"));
    }

    @Override
    protected void after() {
        server.stop();
        temp.delete();
    }

    /** Writes a file of the data folder, e.g. "im.json" or "server/IndexApplyJoinGroup.json". */
    public TourHost write(String name, String text) throws Exception {
        File file = new File(data, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public TourHost reply(String service, String json) throws Exception {
        return write("server/" + service + ".json", json);
    }

    public CtripBaseActivity host() {
        if (host == null) host = Robolectric.buildActivity(CtripBaseActivity.class).setup().get();
        return host;
    }

    /** Calls the Bus as the host does, with "path?query"; returns what it returned. */
    public Object call(String call) {
        int q = call.indexOf('?');
        String path = q < 0 ? call : call.substring(0, q);
        return Bus.callData(host(), path, Uri.parse("host://" + call));
    }

    /** The next activity started since the last look, or null. */
    public Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Builds and shows the activity that an intent starts, then lets its work run. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper, moving the clock on, until the condition holds or 10 s pass. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** Lets replies and posted work of about the next second run. */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 600;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** The texts of the visible views under a root, one per view. */
    public static void texts(View view, List<String> out, boolean withPlace) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            Rect rect = new Rect();
            String place = view.getGlobalVisibleRect(rect) ? " @" + rect.toShortString() : " (off-screen)";
            out.add(view.getClass().getSimpleName() + ": " + ((TextView) view).getText() + (withPlace ? place : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out, withPlace);
        }
    }

    /** The bus paths the module asked of the host's own modules. */
    public final List<String> hostCalls = new ArrayList<>();

    /**
     * A host module that the chat calls: "home" names the home screen (here the host activity),
     * "login" takes the sign-in requests.
     */
    private class HostModule extends BusObject {

        HostModule(String key) {
            super(key);
        }

        @Override
        public Object doDataJob(Context context, String path, Object... args) {
            hostCalls.add(path);
            return "home/GET_HOME_CLASSNAME".equals(path) ? CtripBaseActivity.class : null;
        }

        @Override
        public Object doURLJob(Context context, String path) {
            return null;
        }

        @Override
        public void doAsyncDataJob(Context context, String path, AsyncCallResultListener listener, Object... args) {
            hostCalls.add(path);
        }

        @Override
        public void doAsyncURLJob(Context context, String path, AsyncCallResultListener listener) {
        }
    }
}
