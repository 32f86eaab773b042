// Stand-in for Bukkit's OfflinePlayer: a player the server may have seen, online or not.
package org.bukkit;

public interface OfflinePlayer {

    /** The last known name, or null for a player the server never saw. */
    String getName();
}
