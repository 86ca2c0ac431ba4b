// Stand-in for the platform's H5 page opener: starts H5Container with the url as the extra "url".
package ctrip.android.view.h5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ctrip.android.view.h5.view.H5Container;
import ctrip.base.component.CtripBaseApplication;

public class CtripH5Manager {

    public static void openUrl(Context context, String url, Object options) {
        if (context == null) context = CtripBaseApplication.getInstance();
        Intent intent = new Intent(context, H5Container.class);
        intent.putExtra("url", url);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
