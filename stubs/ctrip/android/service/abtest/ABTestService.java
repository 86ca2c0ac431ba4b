// Stand-in for the platform's A/B test service: the version of each experiment from <data>/abtest.json
// ({"expCode": "A", ...}), null for an experiment not listed there.
package ctrip.android.service.abtest;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

public class ABTestService {

    public static String getVersion(String expCode) {
        File file = new File(System.getProperty("tour.standin.data", "stubs/data"), "abtest.json");
        try {
            if (!file.exists()) return null;
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).optString(expCode, null);
        } catch (Exception e) {
            throw new IllegalStateException("bad " + file, e);
        }
    }
}
