// Stand-in for the platform's sign-in: the signed-in user is read from <data>/user.json
// ({"userID": "...", "nickName": "..."}); with no file nobody is signed in. goLogin only records the request.
package ctrip.business.login;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

public class CtripLoginManager {

    public static class UserModel {
        public String userID = "";
        public String nickName = "";
    }

    public static CtripLoginModel lastLoginRequest;

    public static UserModel getUserModel() {
        UserModel user = new UserModel();
        File file = new File(System.getProperty("tour.standin.data", "stubs/data"), "user.json");
        if (file.exists()) {
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
                user.userID = json.optString("userID");
                user.nickName = json.optString("nickName");
            } catch (Exception e) {
                throw new IllegalStateException("bad " + file, e);
            }
        }
        return user;
    }

    public static boolean isMemberLogin() {
        return !getUserModel().userID.isEmpty();
    }

    public static boolean isLoginOut() {
        return !isMemberLogin();
    }

    public static void goLogin(CtripLoginModel model, Activity activity) {
        lastLoginRequest = model;
        Log.i("CtripLoginManager", "login requested: " + model.tag + " from " + activity);
    }
}
