/*
 * Wraps the login manager. It reads the current user id, reports login state as the negation of
 * the logged-out flag, and starts a login screen with the member option hidden.
 */
package ctrip.android.tour.im.utils;

import android.app.Activity;

import ctrip.android.tour.util.log.CTTourLogUtil;
import ctrip.business.login.CtripLoginManager;
import ctrip.business.login.CtripLoginModel;

public class LoginHelper {

    public static String getUserId() {
        return CtripLoginManager.getUserModel().userID;
    }

    public static boolean isLoggedIn() {
        return !CtripLoginManager.isLoginOut();
    }

    public static void launchLogin(Activity activity) {
        try {
            CtripLoginModel.LoginModelBuilder builder = new CtripLoginModel.LoginModelBuilder(3,
                    "just_login");
            builder.setShowMemberOrNot(false);
            CtripLoginManager.goLogin(builder.creat(), activity);

        } catch (Exception e) {
            // Any exception from building or launching the login is logged at debug level and
            // swallowed, so the caller gets no signal.
            CTTourLogUtil.d("Error", e.toString());
        }
    }

}
