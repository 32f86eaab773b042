/*
 * Reads a player's playtime from the PLAY_ONE_MINUTE statistic, which counts ticks, and divides by
 * 20 to give seconds.
 */
package com.github.galromex.playtimerewards.versions;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;

public class Post13 implements VersionDiffer {

	@Override
	public long getPlaytimeSeconds(Player p) {
		return p.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20;
	}

	@Override
	public Statistic getStatisticPlaytime() {
		return Statistic.PLAY_ONE_MINUTE;
	}

}
