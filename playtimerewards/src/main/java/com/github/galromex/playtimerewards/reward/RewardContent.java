/*
 * Holds one bundle of what a Reward gives: console commands, commands run as the player, and an
 * optional custom item. Reward.grantReward reads each part through the getters.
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
    
    public RewardContent setInternalName (String internalName) {
        this.internalName = internalName;
        // Each call appends to the reward's list, so calling it twice makes this bundle granted
        // twice.
        rw.addContent(this);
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
    
    
    
    
    public ItemStack getItem () {
        // Asks ci.getItemStack() on every call; returns null when no item is set, which
        // grantReward skips.
        return (ci == null) ? null : ci.getItemStack();
    }
    
    public List<String> getRewardConsole () {
        return rewardConsole;
    }
    
    /**
     * Returns playerCommands; grantReward runs these as the player.
     */
    public List<String> getRewardCommands () {
        return playerCommands;
    }
}
