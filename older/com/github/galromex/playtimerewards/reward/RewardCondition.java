/*
 * Describes one time condition of a Reward: a counter chosen by CountType, minimum and maximum
 * times, world lists and a permission. Its stored timestamp lives in PlayerData under the path
 * "<reward>.<condition>", which setInternalName builds. checkCondition records the counter on its
 * first call, then passes once the counter has grown by timeMin since that record and the extra
 * checks hold. grantedReward, called by Reward.grantReward, moves the record to the current
 * counter so the wait starts over.
 */
package com.github.galromex.playtimerewards.reward;

import com.github.galromex.playtimerewards.main.PlayerData;

import java.util.List;

import org.bukkit.entity.Player;

public class RewardCondition {
	private long timeMin;
	private long timeMax;
	private String permissionNeeded = null;
	private String internalName;
	/**
	 * Null until setInternalName runs; the stored timestamp is keyed by this path.
	 */
	private String path;
	private List<String> allowedWorlds;
	private List<String> deniedWorlds;
	private CountType type;
	private Reward rw;
	/**
	 * When true, grantedReward leaves the stored timestamp alone, so the minimum time keeps
	 * counting from the first record instead of restarting after a grant.
	 */
	private boolean denyTimestamp = false;
	
	public RewardCondition(Reward rw) {
		this.rw = rw;
	}
	
	public void grantedReward(PlayerData pDat) {
		if (this.denyTimestamp) return;
		if(this.type == CountType.PLAYTIME) {
			pDat.setRewardEarnedTimestamp(this.path, pDat.getPlaytimeSeconds());
		} else if (this.type == CountType.REALTIME) {
			pDat.setRewardEarnedTimestamp(this.path, System.currentTimeMillis()/1000);
		} else if (this.type == CountType.SESSIONTIME) {
			pDat.setRewardEarnedTimestamp(this.path, pDat.getSessionTimeNow());
		} else if (this.type == CountType.AFKSESSIONTIME) {
			pDat.setRewardEarnedTimestamp(this.path, pDat.getSessionAfkSeconds());
		} else if (this.type == CountType.AFKTOTALTIME) {
			pDat.setRewardEarnedTimestamp(this.path, pDat.getTotalAfkSeconds());
		}
	}
	
	public boolean checkCondition(PlayerData pDat) {
		// Checked first, so a non-repeatable reward that the player already has returns false
		// without recording anything.
		if (!this.rw.isMultiObtainable()) {
			if (pDat.hasReward(this.rw.getInternalName())) return false;
		}
		boolean rVal = false;
		long timeStampNew = 0;
		if(this.type == CountType.PLAYTIME) {
			timeStampNew = pDat.getPlaytimeSeconds();
		} else if (this.type == CountType.REALTIME) {
			timeStampNew = System.currentTimeMillis()/1000;
		} else if (this.type == CountType.SESSIONTIME) {
			timeStampNew = pDat.getSessionTimeNow();
		} else if (this.type == CountType.AFKSESSIONTIME) {
			timeStampNew = pDat.getSessionAfkSeconds();
		} else if (this.type == CountType.AFKTOTALTIME) {
			timeStampNew = pDat.getTotalAfkSeconds();
		} else {
			System.err.println("RewardCondition "+this.path+" has no CountType set.");
			return false;
		}
		// First check only records the starting timestamp
		if (!pDat.hasReward(this.path)) {
			pDat.setRewardEarnedTimestamp(this.path, timeStampNew);
			return false;
		}
		if (!this.doAdditionalChecks(pDat)) return false;
		// Example with PLAYTIME, timeMin 3600 and a stored value of 1000: at 4599 seconds this is
		// false; at 4600 both parts pass, because 4600 >= 1000+3600 and 3600 <= 4600.
		rVal = timeStampNew >= pDat.getEarnedRewardTimestamp(this.path)+this.timeMin 
				&& checkTimeMinMax(timeStampNew);
		if(!rVal) return false;
		return true;
	}
	
	/**
	 * Fails for an offline player, for a world outside a non-empty allowed list or inside the
	 * denied list, or when a permission is set and the player lacks it.
	 */
	private boolean doAdditionalChecks(PlayerData pDat) {
		Player p = pDat.p();
		if (p == null) return false;
		if (this.allowedWorlds.size() > 0) {
			if (!this.allowedWorlds.contains(p.getWorld().getName())) return false;
		}
		if (this.deniedWorlds.size() > 0) {
			if (this.deniedWorlds.contains(p.getWorld().getName())) return false;
		}
		if (this.permissionNeeded != null) {
			if (!p.hasPermission(this.permissionNeeded)) return false;
		}
		return true;
	}
	
	/**
	 * Compares the raw counter, not the elapsed time, against the bounds, and a zero bound is open
	 * on that side; with timeMin 0 and timeMax 7200, a counter of 8000 fails.
	 */
	private boolean checkTimeMinMax(long toCompare) {
		if (this.timeMin == 0 && this.timeMax == 0) return true;
		boolean val = true;
		if (timeMin > 0) val = timeMin <= toCompare;
		if (timeMax > 0 && val) val = timeMax >= toCompare;
		return val;
	}
	
	public RewardCondition setCountType(CountType ct) {
		this.type = ct;
		return this;
	}
	
	/**
	 * Ignores "none", does not throw anything
	 */
	public RewardCondition setCountType(String ctString) {
		// Matching ignores case against the enum names; an unknown name prints a message and
		// leaves the previous type in place.
		if(ctString.equalsIgnoreCase("none")) return this;
		for (CountType ct : CountType.values()) {
			if (ct.toString().equalsIgnoreCase(ctString)) {
				this.type = ct;
				return this;
			}
		}
		System.out.print("No CountType "+ctString+" found.");
		return this;
	}
	
	public RewardCondition setInternalName(String internalName) {
		this.internalName = internalName;
		// Builds the path from the owning reward's name, so reward "daily" and condition "hour"
		// give "daily.hour".
		this.path = rw.getInternalName()+"."+internalName;
		return this;
	}

	public RewardCondition setAllowedWorlds(List<String> allowedWorlds) {
		this.allowedWorlds = allowedWorlds;
		return this;
	}

	public RewardCondition setDeniedWorlds(List<String> deniedWorlds) {
		this.deniedWorlds = deniedWorlds;
		return this;
	}

	public RewardCondition setMinTime(long timeMin) {
		this.timeMin = timeMin;
		return this;
	}

	public RewardCondition setMaxTime(long timeMax) {
		this.timeMax = timeMax;
		return this;
	}

	public RewardCondition setPermission(String permissionNeeded) {
		// Null or empty input leaves any earlier permission unchanged rather than clearing it.
		if (permissionNeeded == null) return this;
		if (permissionNeeded.equalsIgnoreCase("")) return this;
		this.permissionNeeded = permissionNeeded;
		return this;
	}

	public RewardCondition denyTimestamp(boolean denyTimestamp) {
		this.denyTimestamp = denyTimestamp;
		return this;
	}
	
	
	public CountType getCountType() {
		return this.type;
	}

	public long getMinTime() {
		return this.timeMin;
	}

	public long getMaxTime() {
		return this.timeMax;
	}

	public String getPermission() {
		return this.permissionNeeded;
	}

	public List<String> getAllowedWorlds() {
		return this.allowedWorlds;
	}

	public List<String> getDeniedWorlds() {
		return this.deniedWorlds;
	}
	
	public String getInternalName() {
		return this.internalName;
	}
	
	public boolean denyTimestamp() {
		return this.denyTimestamp;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("RewardCondition "+rw.getInternalName()+"."+internalName+"\n");
		sb.append(this.type+"\n");
		if(this.allowedWorlds != null) {
			sb.append("AllowedWorlds:"+"\n");
			for (String s : this.allowedWorlds) {
				sb.append("- "+s+"\n");
			}
		}
		if(this.deniedWorlds != null) {
			sb.append("DeniedWorlds:"+"\n");
			for (String s : this.deniedWorlds) {
				sb.append("- "+s+"\n");
			}
		}
		sb.append("MinTime: "+this.timeMin+"\n");
		sb.append("MaxTime: "+this.timeMax+"\n");
		sb.append("Permission: "+this.permissionNeeded);
		return sb.toString();
	}
	
}
