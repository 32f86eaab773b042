/*
 * Holds one bundle of things a Reward hands out: console commands, commands run as the player, and
 * an optional CustomItem. Reward.grantReward reads them through the getters and runs each list
 * that is not null.
 */
package com.github.galromex.playtimerewards.reward;

import com.github.galromex.playtimerewards.utils.CustomItem;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public class RewardContent {

	private Reward rw;
	private String internalName;
	private List<String> rewardConsole;
	private List<String> playerCommands;
	private CustomItem ci;
	
	public RewardContent(Reward rw) {
		this.rw = rw;
	}
	
	public RewardContent setInternalName(String internalName) {
		this.internalName = internalName;
		return this;
	}
	
	public RewardContent setCustomItem(CustomItem ci) {
		this.ci = ci;
		return this;
	}
	
	public RewardContent setRewardConsole(List<String> rewardConsole) {
		this.rewardConsole = rewardConsole;
		return this;
	}
	
	public RewardContent setPlayerCommands(List<String> playerCommands) {
		this.playerCommands = playerCommands;
		return this;
	}
	
	public ItemStack getItem() {
		// Yields null when no CustomItem was set, which grantReward treats as no item to give.
		return this.ci == null ? null : this.ci.getItemStack();
	}
	
	public List<String> getRewardConsole() {
		return this.rewardConsole;
	}
	
	public List<String> getRewardCommands() {
		// Returns the list stored by setPlayerCommands.
		return this.playerCommands;
	}
	
}
