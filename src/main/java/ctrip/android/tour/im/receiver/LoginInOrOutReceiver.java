/*
 * Tracks global login and logout broadcasts in a static counter. Each login-success broadcast
 * flips the counter between 1 and 2, and each logout-success broadcast sets it back to 1. On test
 * builds a login success also writes an error-level log line.
 */
package ctrip.android.tour.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ctrip.android.basebusiness.env.Env;
import ctrip.android.tour.util.log.CTTourLogUtil;

public class LoginInOrOutReceiver extends BroadcastReceiver {
    /**
     * Being static, the counter is shared by every receiver instance and lasts as long as the
     * process. It starts at 1.
     */
    private static int loginSuccessCount = 1;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (!TextUtils.isEmpty(action) && action.equals("GLOABLE_LOGIN_SUCCESS_NOTIFICATION")) {
            if (Env.isTestEnv()) {
                CTTourLogUtil.e(LoginInOrOutReceiver.class.getSimpleName(), "--------------LoginInOrOutReceiver-------------");
            }

            // 登录成功时计数在1和2之间交替
            if (loginSuccessCount > 1) {
                loginSuccessCount = 1;
            } else {
                loginSuccessCount = loginSuccessCount + 1;
            }

            return;
        }

        if (!TextUtils.isEmpty(action) && action.equals("GLOABLE_LOGOUT_SUCCESS_NOTIFICATION")) {
            // 登出后重置为1
            loginSuccessCount = 1;
            return;
        }
    }
}
