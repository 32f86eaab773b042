// Stand-in for Bukkit's Command: a command as declared in a plugin.yml, with its aliases.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class Command {

    private final String name;
    private final List<String> aliases;

    public Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = aliases == null ? new ArrayList<>() : aliases;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
