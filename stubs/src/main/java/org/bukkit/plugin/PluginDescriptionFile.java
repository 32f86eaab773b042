// Stand-in for Bukkit's PluginDescriptionFile: what a plugin.yml declares.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml().load(stream);
        // A missing name, version or main becomes the text "null" here, while Bukkit rejects such
        // a file with InvalidDescriptionException.
        this.name = String.valueOf(map.get("name"));
        this.version = String.valueOf(map.get("version"));
        this.main = String.valueOf(map.get("main"));
        Map<String, Map<String, Object>> cmds = (Map<String, Map<String, Object>>) map.get("commands");
        this.commands = cmds == null ? new LinkedHashMap<>() : cmds;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** The aliases of a declared command: a list or a single name. */
    @SuppressWarnings("unchecked")
    public List<String> getAliases(String command) {
        Map<String, Object> c = commands.get(command);
        Object a = c == null ? null : c.get("aliases");
        if (a instanceof String) {
            return Collections.singletonList((String) a);
        }
        return (List<String>) a;
    }
}
