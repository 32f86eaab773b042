package com.github.galromex.playtimerewards.versions;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;

public class Post13 implements VersionDiffer {

	@Override
	public long getPlaytimeSeconds(Player p) {
		long seconds = p.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20;
		return seconds;
	}

	@Override
	public Statistic getStatisticPlaytime() {
		return Statistic.PLAY_ONE_MINUTE;
	}

}
