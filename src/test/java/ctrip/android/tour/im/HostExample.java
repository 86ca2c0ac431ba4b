/*
 * Runs one bus call the way a host app would, and prints what happened so a person can inspect it;
 * nothing is asserted. The test drains every started intent and opens only the first. It then lays
 * out that screen at full size, lists the texts of its window and of any other windows, reports
 * the latest toast, and draws the screen into a PNG. The server is stopped in a finally block
 * whatever happens.
 */
package ctrip.android.tour.im;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the host app. It starts the backend stand-in on the data folder
 * ("tour.standin.data", default stubs/data), registers the module on the Bus, calls the Bus from a
 * host activity with -Dcall='tourim/...?...', opens the screen that the call started, and prints
 * the started intents and the visible texts; the screen goes to target/screen.png.
 * Run: mvn -q test -Dtest=HostExample -Dcall='tourim/tour_message'
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HostExample {

    @Test
    public void call() throws Exception {
        // Without -Dcall the message list path is used.
        String call = System.getProperty("call", "tourim/tour_message");
        // Built and started by hand, not as a rule, because this is a single manual run.
        TourHost host = new TourHost();
        host.start();
        try {
            System.out.println("CALL " + call + " returned " + host.call(call));
            Activity screen = null;
            // Loops until started() returns null, printing each intent; only the first one is
            // opened.
            for (Intent intent = host.started(); intent != null; intent = host.started()) {
                System.out.println("STARTED " + describe(intent));
                if (screen == null) screen = host.open(intent);
            }
            if (screen == null) return;
            TourHost.settle();
            System.out.println("SCREEN " + screen.getClass().getName() + (screen.isFinishing() ? " (finished)" : ""));
            for (String path : host.hostCalls) System.out.println("HOST " + path);
            View root = screen.getWindow().getDecorView();
            // 1080 × 1920 px matches the configured 360 × 640 dp at xxhdpi (three times), so the
            // layout has real sizes before texts are read and drawn.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            List<String> texts = new ArrayList<>();
            TourHost.texts(root, texts, true);
            for (String text : texts) System.out.println("TEXT " + text);
            // Other windows, such as dialogs or popups, are listed after the root, which is
            // skipped because it was already printed.
            for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                if (window == root) continue;
                texts.clear();
                TourHost.texts(window, texts, false);
                for (String text : texts) System.out.println("WINDOW TEXT " + text);
            }
            if (ShadowToast.getTextOfLatestToast() != null) System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
            // Native graphics mode makes this draw real pixels into the bitmap before it is
            // written as a PNG.
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            host.server.stop();
        }
    }

    private static String describe(Intent intent) {
        // An explicit intent is named by its target class, an implicit one by its own text. Each
        // extra is then appended as key=value.
        StringBuilder text = new StringBuilder(intent.getComponent() == null ? String.valueOf(intent) : intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) text.append(' ').append(key).append('=').append(extras.get(key));
        }
        return text.toString();
    }
}
