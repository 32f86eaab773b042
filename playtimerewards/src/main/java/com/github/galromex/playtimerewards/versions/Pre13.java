/*
 * Reads playtime from the PLAY_ONE_TICK statistic, which it looks up by name, and the constructor
 * disables the plugin when this server's Statistic enum lacks that constant.
 */
package com.github.galromex.playtimerewards.versions;

import com.github.galromex.playtimerewards.main.PluginMaster;
import com.github.galromex.playtimerewards.utils.Message;
import com.github.galromex.playtimerewards.utils.Utils;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;

public class Pre13 implements VersionDiffer {

	public Pre13() {
		// Set when any Statistic constant's name matches, ignoring case.
		boolean contains = false;
		for(Statistic s : Statistic.values()) {
			if(s.toString().equalsIgnoreCase("PLAY_ONE_TICK")) {
				contains = true;
			}
		}
		
		
		//Disabling if the statistic doesn't exist on this server
		if(!contains) {
			System.out.println(Utils.getFormatMessage(Message.ERR_NO_STATISTIC_FOUND));
			PluginMaster.getInstance().getServer().getPluginManager().disablePlugin(PluginMaster.getInstance());
		}
	}

	@Override
	public long getPlaytimeSeconds(Player p) {
		// Integer division by 20 ticks per second drops partial seconds, so 1219 ticks gives 60
		// seconds.
		return p.getStatistic(Statistic.valueOf("PLAY_ONE_TICK")) / 20;
	}

	@Override
	public Statistic getStatisticPlaytime() {
		return Statistic.valueOf("PLAY_ONE_TICK");
	}

}
