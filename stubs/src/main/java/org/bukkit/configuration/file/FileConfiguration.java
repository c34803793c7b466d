// Stand-in for the Bukkit API: the keys of config.yml, which JavaPlugin loads and saves.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {

    public final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    public void set(String path, Object value) {
        values.put(path, value);
    }
}
