// Stand-in for the platform's base activity (the host app's bundle is not to be had):
// a FragmentActivity with the page fields that the module's screens set.
package ctrip.android.basebusiness.activity;

import androidx.fragment.app.FragmentActivity;

public class CtripBaseActivity extends FragmentActivity {
    protected String PageCode;
    protected String PageDescription;
}
