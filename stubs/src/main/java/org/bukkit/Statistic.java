// Stand-in for Bukkit's Statistic enum: the two play-time statistics, counted in ticks.
package org.bukkit;

public enum Statistic {
    /**
     * Both names exist here; Bukkit has PLAY_ONE_TICK before 1.13 and PLAY_ONE_MINUTE after.
     */
    PLAY_ONE_MINUTE, PLAY_ONE_TICK
}
