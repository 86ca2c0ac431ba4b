// Stand-in for the platform's key-value storage shared between modules: in memory, keyed by (domain, key).
package ctrip.android.basebusiness.db;

import java.util.HashMap;
import java.util.Map;

public class CTStorage {

    private static final CTStorage instance = new CTStorage();
    private final Map<String, String> values = new HashMap<>();

    public static CTStorage getInstance() {
        return instance;
    }

    public synchronized String get(String domain, String key, String defaultValue) {
        String value = values.get(domain + "/" + key);
        return value == null ? defaultValue : value;
    }

    public synchronized void set(String domain, String key, String value) {
        values.put(domain + "/" + key, value);
    }

    public synchronized void remove(String domain, String key) {
        values.remove(domain + "/" + key);
    }
}
