/*
 * Defines a reward: a set of named time conditions combined by a boolean expression, plus
 * messages, commands and items handed out when it is granted. Creating one registers it with
 * PluginMaster under its internal name. acquireRewardPossible evaluates every RewardCondition
 * against a player's data and passes the results, together with the expression, to
 * Utils.checkConditions. grantReward then resets the stored timestamps, sends the messages and
 * applies each RewardContent. Grants are ignored unless they run on the main server thread.
 */
package com.github.galromex.playtimerewards.reward;

import com.github.galromex.playtimerewards.main.PlayerData;
import com.github.galromex.playtimerewards.main.PluginMaster;
import com.github.galromex.playtimerewards.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Reward {

	private String internalName;
	private String displayName;
	private String Lore;
	private String conditionString;
	private List<RewardContent> rewardContents = new ArrayList<RewardContent>();
	/**
	 * Keyed by each condition's internal name, and these keys become the names in the map handed
	 * to Utils.checkConditions; adding a condition with an existing name replaces the old one.
	 */
	private Map<String, RewardCondition> rewardConditions = new HashMap<String, RewardCondition>();
	private List<String> playerMessages = new ArrayList<String>();
	private List<String> globalMessages = new ArrayList<String>();
	
	private boolean inEdit = false;
	private boolean obtainable = true;
	/**
	 * When false, RewardCondition.checkCondition refuses the reward once the player has an entry
	 * under this reward's internal name.
	 */
	private boolean multiObt = false;
	
	public Reward(String internalName) {
		this.internalName = internalName;
		PluginMaster.getInstance().addReward(internalName, this);
	}
	
	public Reward setDisplayName(String displayName) {
		this.displayName = displayName;
		return this;
	}
	
	public Reward setPlayerMessages(List<String> playerMessages) {
		this.playerMessages = playerMessages;
		return this;
	}
	
	public Reward setGlobalMessages(List<String> globalMessages) {
		this.globalMessages = globalMessages;
		return this;
	}
	
	public Reward setConditionString(String conditionString) {
		// Wraps the expression in parentheses, so "x" is stored as "(x)", and getConditionString
		// returns the wrapped form.
		this.conditionString = "("+conditionString+")";
		return this;
	}
	
	public Reward setMultiObtainable(boolean multiObt) {
		this.multiObt = multiObt;
		return this;
	}
	
	public void addCondition(RewardCondition rc) {
		this.rewardConditions.put(rc.getInternalName(), rc);
	}
	
	public void addContent(RewardContent rc) {
		this.rewardContents.add(rc);
	}
	
	public boolean isInEdit() {
		return this.inEdit;
	}
	
	public void setInEdit(boolean inEdit) {
		this.inEdit = inEdit;
	}
	
	public String getInternalName() {
		return this.internalName;
	}
	
	public String getDisplayName() {
		return this.displayName;
	}
	
	public String getConditionString() {
		return this.conditionString;
	}
	
	public boolean isMultiObtainable() {
		return this.multiObt;
	}
	
	public boolean acquireRewardPossible(PlayerData pDat) {
		// A disabled reward returns before any condition is evaluated, so no first-check
		// timestamps are recorded for it.
		if (!this.obtainable) {
			return false;
		}
		Map<String, Boolean> values = new HashMap<String, Boolean>();
		// Every condition is evaluated rather than stopping early, because checkCondition also
		// records a starting timestamp on its first call.
		for (String rcString : this.rewardConditions.keySet()) {
			RewardCondition rc = this.rewardConditions.get(rcString);
			boolean rVal = rc.checkCondition(pDat);
			values.put(rcString, rVal);
		}
		return Utils.checkConditions(values, this.conditionString);
	}
	
	public void grantReward(PlayerData pDat) {
		if (PluginMaster.getMainThread() != Thread.currentThread()) {
			// Only granted from the main server thread
			return;
		}
		// Writes an entry under the reward's own name, which checkCondition looks up with
		// hasReward for rewards that are not multi-obtainable.
		pDat.setRewardEarnedTimestamp(this.internalName,0);
		// Each condition resets its own timestamp to the current counter, so a repeatable reward
		// needs another full minimum time before it qualifies again.
		for (String rc : this.rewardConditions.keySet()) {
			this.rewardConditions.get(rc).grantedReward(pDat);
		}
		{ // Player Messages
			if (this.playerMessages != null) {
				for (String s : this.playerMessages) {
					pDat.p().sendMessage(
							formatPlaceholders(s,pDat));
				}
			}
		}
		{ // Global Messages
			if (this.globalMessages != null) {
				for (String s : this.globalMessages) {
					// Every global message goes to each online player, with placeholders filled
					// from the granted player, not from the receiver.
					for (Player p : Bukkit.getOnlinePlayers()) {
						p.sendMessage(
							formatPlaceholders(s,pDat));
					}
				}
			}
		}
		// For each content, in insertion order, console commands run before player commands, and
		// the item is added last.
		for (RewardContent rc : this.rewardContents) {
			List<String> rewardConsole = rc.getRewardConsole();
			List<String> rewardCommands = rc.getRewardCommands();
			if(rewardConsole != null) {
				for (String s : rewardConsole) {
					Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
							formatPlaceholders(s,pDat));
				}
			}
			if (rewardCommands != null) {
				for (String s : rewardCommands) {
					pDat.p().performCommand(
							formatPlaceholders(s,pDat));
				}
			}
			if (rc.getItem() != null) {
				pDat.p().getInventory().addItem(rc.getItem());
			}
		}
	}
	
	private String formatPlaceholders(String s, PlayerData pDat) {
		// Placeholders are replaced before colour codes are translated: for "&a<PLAYER> got
		// <REWARD>" the names are inserted first, and then &a becomes a colour code.
		String r = s;
		r = r.replace("<PLAYER>", pDat.p().getDisplayName());
		r = r.replace("<REWARD>", this.displayName);
		r = ChatColor.translateAlternateColorCodes('&', r);
		return r;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Reward "+this.internalName+"\n");
		sb.append("DisplayName: "+this.displayName+"\n");
		sb.append("Lore: "+this.Lore+"\n");
		sb.append("ConditonString: "+this.conditionString+"\n");
		for (String s : this.rewardConditions.keySet()) {
			sb.append(this.rewardConditions.get(s).toString()+"\n");
		}
		return sb.toString();
	}
	
	public List<String> getConditions() {
		// Returns a new list of the condition names, so changing it does not touch the reward's
		// map.
		List<String> rv = new ArrayList<String>();
		for (String s : this.rewardConditions.keySet()) {
			rv.add(s);
		}
		return rv;
	}
	
	public RewardCondition getRewardCondition(String rwc) {
		return this.rewardConditions.get(rwc);
	}
	
	public void disableReward() {
		this.obtainable = false;
	}
	
}
