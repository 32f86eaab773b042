// Stand-in for Bukkit's YamlConfiguration: parsing and writing are handed to SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return map.isEmpty() ? "" : new Yaml(options).dump(toMap());
    }

    /** A missing file gives an empty configuration; an unreadable one too, with the error printed. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object data = new Yaml().load(reader);
            // A top level that is a list or a plain value gives an empty configuration with no
            // error here, while Bukkit reports it as an error.
            if (data instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                    config.set(String.valueOf(e.getKey()), e.getValue());
                }
            }
        } catch (NoSuchFileException e) {
            return config;
        } catch (IOException | RuntimeException e) {
            // This stub prints the error to standard error, while Bukkit logs it at SEVERE through
            // its logger.
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }
}
