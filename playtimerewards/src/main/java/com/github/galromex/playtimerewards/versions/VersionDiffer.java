package com.github.galromex.playtimerewards.versions;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;

/**
 * Implementations hide which playtime Statistic the running server provides, so callers avoid
 * referencing a constant that may not exist.
 */
public interface VersionDiffer {

	/**
	 * Returns a players exact playtime in seconds.
	 * @param p Player to be checked.
	 * @return Playtime in seconds.
	 */
	public long getPlaytimeSeconds(Player p);
	
	/**
	 * Returns the playtime statistic of the version.
	 * <p>
	 * Reason for this:<br>
	 * PLAY_ONE_TICK was removed and needs to be replaced by PLAY_ONE_MINUTE, but we don't wanna lock the plugin to Spigot 1.13+
	 * @return Statistic object
	 */
	public Statistic getStatisticPlaytime();
	
}
