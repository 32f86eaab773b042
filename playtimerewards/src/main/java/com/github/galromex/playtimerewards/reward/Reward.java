/*
 * Defines one configured reward and grants it. Its conditions and contents attach themselves when
 * their internal names are set. acquireRewardPossible evaluates every named condition for a player
 * into a name-to-boolean map and resolves it against conditionString through
 * Utils.checkConditions. grantReward, on the main thread only, resets the condition baselines,
 * sends messages, runs commands and hands out items. checkReward and an expression error both
 * disable the reward, after which it can no longer be acquired.
 */
package com.github.galromex.playtimerewards.reward;

import com.github.galromex.playtimerewards.main.PlayerData;
import com.github.galromex.playtimerewards.main.PluginMaster;
import com.github.galromex.playtimerewards.utils.Message;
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
    /**
     * Boolean expression over condition internal names; setConditionString stores it wrapped in
     * parentheses.
     */
    private String conditionString;
    private List<RewardContent> rewardContents = new ArrayList<>();
    /**
     * Keyed by each condition's internal name, so a second condition with the same name replaces
     * the first.
     */
    private Map<String, RewardCondition> rewardConditions = new HashMap<>();
    private List<String> playerMessages = new ArrayList<>();
    private List<String> globalMessages = new ArrayList<>();
    private boolean inEdit = false;
    /**
     * Cleared by disableReward; nothing in this class sets it back to true.
     */
    private boolean obtainable = true;
    private boolean multiObt = false;
    
    public Reward(String internalName) {
        // With a null name the object is neither named nor registered.
        if(internalName == null) return;
        this.internalName = internalName;
        // Registration happens before any setter runs, so PluginMaster holds the reward while its
        // fields are still empty.
        PluginMaster.getInstance().addReward(internalName, this);
    }
    
    public Reward setDisplayName (String displayName) {
        this.displayName = displayName;
        return this;
    }
    
    public Reward setPlayerMessages (List<String> playerMessages) {
        this.playerMessages = playerMessages;
        return this;
    }
    
    public Reward setGlobalMessages (List<String> globalMessages) {
        this.globalMessages = globalMessages;
        return this;
    }
    
    public Reward setConditionString (String conditionString) {
        // For example "a&&b" is stored as "(a&&b)"; a null argument is stored as the text
        // "(null)", not as null.
        this.conditionString = "("+conditionString+")";
        return this;
    }
    
    public Reward setMultiObtainable (boolean multiObt) {
        this.multiObt = multiObt;
        return this;
    }
    
    public void addCondition (RewardCondition rc) {
        // The condition's internal name must already be set; RewardCondition.setInternalName calls
        // this after setting it.
        this.rewardConditions.put(rc.getInternalName(), rc);
    }
    
    public void addContent (RewardContent rc) {
        this.rewardContents.add(rc);
    }
    
    public boolean isInEdit () {
        return inEdit;
    }
    
    public void setInEdit (boolean inEdit) {
        this.inEdit = inEdit;
    }
    
    public String getInternalName () {
        return internalName;
    }
    
    public String getDisplayName () {
        return displayName;
    }
    
    public String getConditionString () {
        return conditionString;
    }
    
    public boolean isMultiObtainable () {
        return multiObt;
    }
    
    public boolean checkReward () {
        boolean rv = true;
        String errmsg = "";
        
        if(displayName == null || conditionString == null) {
            rv = false;
            errmsg += "\nDisplayName or ConditionString is null.";
        }
        
        int rcsfound = 0;
        // A name counts if it occurs anywhere in the expression as a substring, so a condition "a"
        // is counted for "(ab)".
        for(String rcst : rewardConditions.keySet()) {
            if(conditionString != null && conditionString.contains(rcst)) rcsfound++;
        }
        
        // Also fails when no conditions are registered at all.
        if(rcsfound == 0) {
            rv = false;
            errmsg += "\nCouldn´t find ";
        }
        
        // A failed check logs and disables the reward, so acquireRewardPossible returns false from
        // then on.
        if(!rv) {
            System.out.println(Utils.getFormatMessage(Message.SYS_RW_ERR_DISABLING, internalName, ""));
            disableReward();
        }
        
        return rv;
    }
    
    public boolean acquireRewardPossible (PlayerData pDat) {
        // Returning here skips every checkCondition call, so a disabled reward records no new
        // baselines.
        if(!obtainable) {
            return false;
        }
        
        Map<String, Boolean> values = new HashMap<>();
        
        // Every condition is evaluated, even ones the expression might not need, because
        // checkCondition records a first baseline as a side effect.
        for(String rcString : rewardConditions.keySet()) {
            RewardCondition rc = rewardConditions.get(rcString);
            boolean rVal = rc.checkCondition(pDat);
            values.put(rcString, rVal);
        }
        
        Utils.conCheck cc = Utils.checkConditions(values, conditionString);
        
        // An expression that cannot be evaluated disables the reward for all players, not only
        // this one.
        if(cc == Utils.conCheck.ERROR) {
            System.out.println(Utils.getFormatMessage(Message.SYS_RW_ERR_DISABLING, internalName, "Error at compiling the Condition."));
            disableReward();
        }
        
        return Utils.conToBool(cc);
    }
    
    public void grantReward (PlayerData pDat) {
        //Only granted from the server's main thread
        if(PluginMaster.getMainThread() != Thread.currentThread()) return;
        
        // Same key RewardCondition.checkCondition passes to pDat.hasReward when deciding whether a
        // non-multi-obtainable reward is already held.
        pDat.setRewardEarnedTimestamp(internalName, 0l);
        
        // Each condition stores the counter's current value as its new baseline, so a repeat grant
        // needs timeMin more from here.
        for(String rc : rewardConditions.keySet()) {
            rewardConditions.get(rc).grantedReward(pDat);
        }
        
        if(playerMessages != null) {
            for(String s : playerMessages) {
                pDat.p().sendMessage(formatPlaceholders(s, pDat));
            }
        }
        
        if(globalMessages != null) {
            for(String s : globalMessages) {
                // Each global message is formatted with the granting player's placeholders and
                // sent to every online player.
                for(Player p : Bukkit.getOnlinePlayers()) {
                    p.sendMessage(formatPlaceholders(s, pDat));
                }
            }
        }
        
        // For each content, console commands run first, then player commands, then the item is
        // given.
        for(RewardContent rc : rewardContents) {
            List<String> rewardConsole = rc.getRewardConsole();
            List<String> rewardCommands = rc.getRewardCommands();
            
            if(rewardConsole != null) {
                for(String s : rewardConsole) {
                    // Console commands run with the console's rights; those at 182 run as the
                    // player and with the player's permissions.
                    Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), formatPlaceholders(s, pDat));
                }
            }
            
            if(rewardCommands != null) {
                for(String s : rewardCommands) {
                    pDat.p().performCommand(formatPlaceholders(s, pDat));
                }
            }
            
            if(rc.getItem() != null) {
                pDat.p().getInventory().addItem(rc.getItem());
            }
        }
    }
    
    private String formatPlaceholders (String s, PlayerData pDat) {
        String r = s;
        
        final String name = pDat.p().getName();
        
        // Derives prefix and suffix by splitting the display name around the plain name. For
        // example, "&c[Admin] Steve&r" with name "Steve" gives "&c[Admin] " and "&r". The -1 limit
        // keeps a trailing empty piece, so a name at the very end still yields an empty suffix. If
        // the name does not occur, the whole display name becomes the prefix and <SUFFIX> stays
        // unreplaced.
        if(!pDat.p().getDisplayName().equalsIgnoreCase(pDat.p().getName())) {
            String[] presuff = pDat.p().getDisplayName().split(name, -1);
            if(presuff.length >= 1) r = r.replace("<PREFIX>", presuff[0]);
            r = r.replace("<PLAYER>", name);
            if(presuff.length >= 2) r = r.replace("<SUFFIX>", presuff[1]);
        } else {
            r = r.replace("<PREFIX>", "");
            r = r.replace("<SUFFIX>", "");
        }
        
        r = r.replace("<PLAYER>", name);
        r = r.replace("<REWARD>", displayName);
        
        // Colour codes are translated after substitution, so '&' codes inside the prefix, suffix
        // or display name are translated too.
        r = ChatColor.translateAlternateColorCodes('&', r);
        
        return r;
    }
    
    @Override
    public String toString () {
        StringBuilder sb = new StringBuilder("Reward "+internalName+"\n");
        
        sb.append("DisplayName: "+displayName+"\n");
        sb.append("Lore: "+Lore+"\n");
        sb.append("ConditonString: "+conditionString+"\n");
        
        for(String s : rewardConditions.keySet()) {
            sb.append(rewardConditions.get(s).toString()+"\n");
        }
        
        return sb.toString();
    }
    
    public List<String> getConditions () {
        // Returns a new list in HashMap order; changing it does not affect the reward.
        List<String> rv = new ArrayList<String>();
        
        for(String s : rewardConditions.keySet()) {
            rv.add(s);
        }
        
        return rv;
    }
    
    public RewardCondition getRewardCondition (String rwc) {
        return rewardConditions.get(rwc);
    }
    
    public void disableReward () {
        this.obtainable = false;
    }
    
}
