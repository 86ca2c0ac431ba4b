// Stand-in for the platform's application class: keeps the instance and the current activity, and at start
// loads the side resource apks (base platform package, host app) named in "tour.side.apks", as a host loads bundles.
package ctrip.base.component;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.LoadedApk;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CtripBaseApplication extends Application {

    private static CtripBaseApplication instance;
    private Activity currentActivity;

    public static CtripBaseApplication getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        loadSideApks();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { currentActivity = activity; }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { currentActivity = activity; }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) currentActivity = null;
            }
        });
    }

    // 1. add the apks to this Application's AssetManager; 2. declare them as splits of the LoadedApk,
    // so that Resources built later (own activity contexts, configuration contexts) get them too.
    private void loadSideApks() {
        String property = System.getProperty("tour.side.apks", "");
        if (property.isEmpty()) return;
        List<String> paths = Arrays.asList(property.split(","));
        for (String path : paths) {
            if (getAssets().addAssetPath(path) == 0) throw new IllegalStateException("AssetManager refused " + path);
        }
        LoadedApk loadedApk = ActivityThread.currentActivityThread().peekPackageInfo(getPackageName(), true);
        List<String> splits = new ArrayList<>();
        if (loadedApk.getSplitResDirs() != null) splits.addAll(Arrays.asList(loadedApk.getSplitResDirs()));
        for (String path : paths) if (!splits.contains(path)) splits.add(path);
        String[] all = splits.toArray(new String[0]);
        ApplicationInfo info = loadedApk.getApplicationInfo();
        info.splitSourceDirs = all;
        info.splitPublicSourceDirs = all;
        try {
            Field field = LoadedApk.class.getDeclaredField("mSplitResDirs");
            field.setAccessible(true);
            field.set(loadedApk, all);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
