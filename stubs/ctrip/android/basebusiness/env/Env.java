// Stand-in for the platform's environment switch: this build runs against the production-like environment.
package ctrip.android.basebusiness.env;

public class Env {
    public static boolean isTestEnv() {
        return false;
    }
}
