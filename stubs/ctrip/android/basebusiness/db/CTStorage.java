// Stand-in for the platform's key-value storage shared between modules: in memory, keyed by (domain, key);
// it starts from <data>/storage.json ({"domain": {"key": value}}, a JSON value kept as its text), read
// again when the data folder changes.
package ctrip.android.basebusiness.db;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CTStorage {

    private static final CTStorage instance = new CTStorage();
    private final Map<String, String> values = new HashMap<>();
    private File dir;

    public static CTStorage getInstance() {
        return instance;
    }

    public synchronized String get(String domain, String key, String defaultValue) {
        String value = values().get(domain + "/" + key);
        return value == null ? defaultValue : value;
    }

    public synchronized void remove(String domain, String key) {
        values().remove(domain + "/" + key);
    }

    private Map<String, String> values() {
        File dir = new File(System.getProperty("tour.standin.data", "stubs/data"));
        if (dir.equals(this.dir)) return values;
        this.dir = dir;
        values.clear();
        File file = new File(dir, "storage.json");
        if (!file.exists()) return values;
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            for (Iterator<String> domains = root.keys(); domains.hasNext(); ) {
                String domain = domains.next();
                JSONObject keys = root.getJSONObject(domain);
                for (Iterator<String> names = keys.keys(); names.hasNext(); ) {
                    String key = names.next();
                    values.put(domain + "/" + key, keys.getString(key));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("bad " + file, e);
        }
        return values;
    }
}
