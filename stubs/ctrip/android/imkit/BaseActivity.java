// Stand-in for the IM SDK's base activity of chat screens: the platform's base activity, with the
// lifecycle left as it is.
package ctrip.android.imkit;

import ctrip.android.basebusiness.activity.CtripBaseActivity;

public class BaseActivity extends CtripBaseActivity {
}
