/*
 * Tracks one timed condition of a Reward for a player against a counter chosen by CountType, such
 * as playtime, wall-clock seconds, session time or AFK time. On the first evaluation
 * checkCondition stores the counter as a baseline under path and returns false. Later it passes
 * once the counter has advanced by timeMin past that baseline, the world and permission checks
 * hold and the value lies within the min/max bounds. grantedReward re-stores the baseline after a
 * grant unless denyTimestamp is set. setInternalName builds path from the reward's internal name,
 * so that name must be set first.
 */
package com.github.galromex.playtimerewards.reward;

import com.github.galromex.playtimerewards.main.PlayerData;
import com.github.galromex.playtimerewards.utils.Message;
import com.github.galromex.playtimerewards.utils.Utils;

import java.util.List;

import org.bukkit.entity.Player;

public class RewardCondition {
    
    /**
     * Required advance past the baseline, and also a lower bound on the raw counter; 0 means no
     * bound. Units are those of the chosen counter.
     */
    private long timeMin;
    private long timeMax;
    private String permissionNeeded = null;
    private String internalName;
    /**
     * Key for this condition's baseline in PlayerData, built as "rewardName.conditionName".
     */
    private String path;
    private List<String> allowedWorlds;
    private List<String> deniedWorlds;
    /**
     * Remains null until setCountType matches; checkCondition then disables the whole reward.
     */
    private CountType type;
    private Reward rw;
    private boolean denyTimestamp = false;
    
    public RewardCondition(Reward rw) {
        this.rw= rw;
    }
    
    /**
     * Reads the same counter per type as checkCondition, so the stored baseline and later values
     * are comparable.
     */
    public void grantedReward (PlayerData pDat) {
        if(denyTimestamp) return;
        if(type == CountType.PLAYTIME) {
            pDat.setRewardEarnedTimestamp(path, pDat.getPlaytimeSeconds());
            
        } else if(type == CountType.REALTIME) {
            // REALTIME uses Unix epoch seconds.
            pDat.setRewardEarnedTimestamp(path, System.currentTimeMillis()/1000);
            
        } else if(type == CountType.SESSIONTIME) {
            pDat.setRewardEarnedTimestamp(path, pDat.getSessionTimeNow());
            
        } else if(type == CountType.AFKSESSIONTIME) {
            pDat.setRewardEarnedTimestamp(path, pDat.getSessionAfkSeconds());
            
        } else if(type == CountType.AFKTOTALTIME) {
            pDat.setRewardEarnedTimestamp(path, pDat.getTotalAfkSeconds());
        }
        
    }
    
    public boolean checkCondition (PlayerData pDat) {
        
        //Check if multiObtainable
        if(!rw.isMultiObtainable() && pDat.hasReward(rw.getInternalName())) return false;
        
        //Initialise values
        boolean rVal = false;
        long timeStampNew = 0l;
        
        //Check timeStamp first
        if(type == CountType.PLAYTIME) {
            timeStampNew = pDat.getPlaytimeSeconds();
            
        } else if(type == CountType.REALTIME) {
            timeStampNew = System.currentTimeMillis()/1000;
            
        } else if(type == CountType.SESSIONTIME) {
            timeStampNew = pDat.getSessionTimeNow();
            
        } else if(type == CountType.AFKSESSIONTIME) {
            timeStampNew = pDat.getSessionAfkSeconds();
            
        } else if(type == CountType.AFKTOTALTIME) {
            timeStampNew = pDat.getTotalAfkSeconds();
        } else {
            System.err.println(Utils.getFormatMessage(Message.SYS_RW_ERR_DISABLING, path, "RewardCondition "+path+" has no CountType set."));
            rw.disableReward();
            return false;
        }
        
        // A condition never passes on the call that creates its baseline. With playtime 500 and
        // timeMin 3600, 500 is stored and the condition passes once playtime reaches 4100.
        if(!pDat.hasReward(this.path)) {
            pDat.setRewardEarnedTimestamp(this.path, timeStampNew);
            return false;
        }
        
        
        // Runs after the baseline step, so the baseline is set even for players in a denied world
        // or without the permission.
        if(!doAdditionalChecks(pDat)) return false;
        
        
        //Check if timeStamp-reward-timestamp greater than timeMin
        rVal = (timeStampNew >= (pDat.getEarnedRewardTimestamp(this.path) + this.timeMin)) && this.checkTimeMinMax(timeStampNew);
        if(!rVal) return false;
        
        return true;
    }
    
    private boolean doAdditionalChecks (PlayerData pDat) {
        Player p = pDat.p();
        
        // An offline player gives no Player, so the condition fails.
        if(p == null) return false;
        
        // The world name must match a list entry exactly, case included.
        if(allowedWorlds != null && allowedWorlds.size() > 0 && !allowedWorlds.contains(p.getWorld().getName())) return false;
        
        if(deniedWorlds != null && deniedWorlds.size() > 0 && deniedWorlds.contains(p.getWorld().getName())) return false;
        
        if(permissionNeeded != null && !p.hasPermission(permissionNeeded)) return false;
        
        return true;
    }
    
    /**
     * A bound of 0 or less is open at that end; both at 0 accepts any value.
     */
    private boolean checkTimeMinMax (long toCompare) {
        if(timeMin == 0 && timeMax == 0) {
            return true;
        } else {
            boolean val = true;
            
            if(timeMin > 0) {
                val = (this.timeMin <= toCompare);
            }
            
            if(timeMax > 0 && val) {
                val = (this.timeMax >= toCompare);
            }
            
            return val;
        }
        
    }
    
    public RewardCondition setCountType (CountType ct) {
        this.type = ct;
        return this;
    }
    
    public RewardCondition setCountType (String ctString) {
        // "none", like an unknown name, leaves type as it was, so a condition without a type later
        // disables its reward.
        if(ctString.equalsIgnoreCase("none")) return this;
        
        for(CountType ct : CountType.values()) {
            // Compares with each constant's toString, ignoring case.
            if(ct.toString().equalsIgnoreCase(ctString)) {
                this.type = ct;
                return this;
            }
        }
        
        System.out.print("No CountType "+ctString+" found.");
        
        return this;
    }
    
    public RewardCondition setInternalName (String internalName) {
        this.internalName = internalName;
        this.path = rw.getInternalName()+"."+internalName;
        // Registers under the new name; calling this again adds the condition again under the
        // other name.
        rw.addCondition(this);
        return this;
    }
    
    public RewardCondition setAllowedWorlds (List<String> allowedWorlds) {
        // An empty list is ignored, so the world check stays off (null) unless a non-empty list
        // was set.
        if(allowedWorlds.size() == 0) return this;
        this.allowedWorlds = allowedWorlds;
        return this;
    }
    
    public RewardCondition setDeniedWorlds (List<String> deniedWorlds) {
        if(deniedWorlds.size() == 0) return this;
        this.deniedWorlds = deniedWorlds;
        return this;
    }
    
    public RewardCondition setMinTime (long timeMin) {
        this.timeMin = timeMin;
        return this;
    }
    
    public RewardCondition setMaxTime (long timeMax) {
        this.timeMax = timeMax;
        return this;
    }
    
    public RewardCondition setPermission (String permissionNeeded) {
        if(permissionNeeded == null) return this;
        // An empty string is treated like null: no permission is required.
        if(permissionNeeded.equalsIgnoreCase("")) return this;
        this.permissionNeeded = permissionNeeded;
        return this;
    }
    
    public RewardCondition denyTimestamp (boolean denyTimestamp) {
        this.denyTimestamp = denyTimestamp;
        return this;
    }
    
    public CountType getCountType () {
        return type;
    }
    
    public long getMinTime () {
        return this.timeMin;
    }
    
    public long getMaxTime () {
        return this.timeMax;
    }
    
    public String getPermission () {
        return permissionNeeded;
    }
    
    public List<String> getAllowedWorlds () {
        return this.allowedWorlds;
    }
    
    public List<String> getDeniedWorlds () {
        return this.deniedWorlds;
    }
    
    public String getInternalName () {
        return this.internalName;
    }
    
    public boolean denyTimestamp() {
        return denyTimestamp;
    }
    
    @Override
    public String toString () {
        StringBuilder sb = new StringBuilder("RewardCondition "+rw.getInternalName()+"."+this.internalName+"\n");
        
        sb.append(type+"\n");
        
        if(allowedWorlds != null) {
            sb.append("AllowedWorlds:\n");
            for(String s : allowedWorlds) {
                sb.append("- "+s+"\n");
            }
        }
        
        if(deniedWorlds != null) {
            sb.append("DeniedWorlds:\n");
            for(String s : deniedWorlds) {
                sb.append("- "+s+"\n");
            }
        }
        
        sb.append("MinTime: "+timeMin+"\n");
        sb.append("MaxTime: "+timeMax+"\n");
        sb.append("Permission: "+permissionNeeded);
        
        return sb.toString();
    }
    
}
