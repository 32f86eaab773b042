// Stand-in for Bukkit's Player: the members the plugin calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {

    String getDisplayName();

    void setDisplayName(String name);

    boolean performCommand(String command);

    World getWorld();

    Location getLocation();

    int getStatistic(Statistic statistic);

    void setStatistic(Statistic statistic, int newValue);

    void decrementStatistic(Statistic statistic, int amount);
}
