// Stand-in for the platform's key-value storage shared between modules: in memory, keyed by (domain, key),
// filled from <data>/storage.json ({"domain": {"key": "value or JSON"}}) and again when the data folder changes.
package ctrip.android.basebusiness.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class CTStorage {

    private static final CTStorage instance = new CTStorage();
    private final Map<String, String> values = new HashMap<>();
    private File dir;

    public static CTStorage getInstance() {
        return instance;
    }

    public synchronized String get(String domain, String key, String defaultValue) {
        load();
        String value = values.get(domain + "/" + key);
        return value == null ? defaultValue : value;
    }

    public synchronized void remove(String domain, String key) {
        load();
        values.remove(domain + "/" + key);
    }

    private void load() {
        File dir = new File(System.getProperty("tour.standin.data", "stubs/data"));
        if (dir.equals(this.dir))
            return;
        this.dir = dir;
        values.clear();
        File file = new File(dir, "storage.json");
        try {
            if (!file.exists()) return;
            JSONObject root = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (String domain : root.keySet())
                for (Map.Entry<String, Object> entry : root.getJSONObject(domain).entrySet())
                    values.put(domain + "/" + entry.getKey(), String.valueOf(entry.getValue()));
        } catch (Exception e) {
            throw new IllegalStateException("bad " + file, e);
        }
    }
}
