/*
 * Holds static chat settings: an upper-cased debug account list, mutable session and debug fields,
 * a default code, and an environment code chosen from the build environment.
 */
package ctrip.android.tour.im.utils;

import ctrip.android.basebusiness.env.Env;

/**
 * Chat Env helper class
 */
public final class ChatEnvConfig {

    /**
     * debug account list
     */
    public static final String ACCOUNT_LIST = "1000000001,e10000002,user_alpha,M10000003,user_beta,e10000004,10000000005,1000000006,M10000007,M10000008,M10000009,M10000010,M10000011,E10000012,M10000013,M10000014,M10000015,M10000016,M10000017,M10000018,M10000019,M10000017,M10000018,M10000019,M10000017,M10000020".toUpperCase();

    public static String sessionId = "";

    public static boolean debugEnabled = false;

    public static String defaultCode = "TL01";

    public static String environmentCode = "";

    static {
        // Runs once when the class loads; test builds that are not automation packages get the
        // first code, all other builds the second.
        if (Env.isTestEnv() && !ctrip.android.basebusiness.env.Package.isAutomationPackage()) {
            environmentCode = "M10000021";
        } else {
            environmentCode = "E10000022";
        }
    }

    private ChatEnvConfig() {
    }
}
