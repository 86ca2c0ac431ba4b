// Stand-in for the platform's H5 page activity: no web view; it shows the url it was given (extra "url").
package ctrip.android.view.h5.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class H5Container extends Activity {

    public static class H5Fragment {
        String loadUrl;

        public String getLoadURL() {
            return loadUrl;
        }
    }

    public H5Fragment h5Fragment = new H5Fragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        h5Fragment.loadUrl = getIntent().getStringExtra("url");
        TextView urlView = new TextView(this);
        urlView.setText(h5Fragment.loadUrl);
        setContentView(urlView);
    }
}
