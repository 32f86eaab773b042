// Stand-in for Bukkit's ConfigurationSection: values addressed by dot-separated paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    Object get(String path);

    void set(String path, Object value);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    List<String> getStringList(String path);

    boolean getBoolean(String path, boolean def);

    long getLong(String path, long def);

    int getInt(String path, int def);
}
