// Stand-in for Bukkit's PluginManager: enabling state and events.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);

    boolean isPluginEnabled(Plugin plugin);

    void disablePlugin(Plugin plugin);
}
