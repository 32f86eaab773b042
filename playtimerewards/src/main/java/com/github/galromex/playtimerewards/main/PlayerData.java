package com.github.galromex.playtimerewards.main;

import com.github.galromex.playtimerewards.reward.CountType;
import com.github.galromex.playtimerewards.reward.Reward;
import com.github.galromex.playtimerewards.reward.RewardCondition;
import com.github.galromex.playtimerewards.reward.RewardContent;
import com.github.galromex.playtimerewards.utils.CodeExec;
import com.github.galromex.playtimerewards.utils.CustomItem;
import com.github.galromex.playtimerewards.utils.Message;
import com.github.galromex.playtimerewards.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerData implements GUIManager.guiHolder {

	/* CONSTANT VALUES */

	private UUID id; // The Player id
	private Map<String, GUIManager.GUI> guis = new HashMap<String, GUIManager.GUI>(); // All guis of the Player hold by this variable
	private Reward editingNow = null; // The reward the player is editing

	/* IN-STORAGE VALUES */

	private long loginTimestamp; // The timestamp of the login in seconds
	private long rewardEnableTimestamp; // The timestamp of the reward earning enabling
	
	private long sessionCount; // The amount of sessions
	private long playtimeCached; // The playtime of the player, stored on logout and used while the player is not online
	private int userID; // UserID in SQL Database if saved there

	private Map<String, Long> rewardsEarned = new HashMap<String, Long>(); // (String)path, (Long)timestamp Map of the earned Rewards
	private boolean canGetRewards; // Lets handle rewards only if we wanna

	/* TEMPORARY VALUES */

	private long lastAction;
	private boolean loggedOut; // Set by logOut; reward checks after it record nothing
	
	/* AFK values */

	private long afkTime; // In seconds
	private long wentAfk;
	private long sessionAfk;
	private boolean isAfk;
	
	
	public PlayerData(Player p) {
		
		// THIS STUFF HERE IS NOT ASYNC
		
		this.id = p.getUniqueId(); // Store ID

		// Make sure there is no such playerdata stored yet
		if(PluginMaster.getInstance().getPlayerData(id) != null) return;
		
		this.lastAction = System.currentTimeMillis() / 1000;
		
		// Initialize some values
		this.loginTimestamp = System.currentTimeMillis() / 1000;
		
		// Register the playerData
		PluginMaster.getInstance().addPlayerData(id, this);
		
		// Loading runs asynchronously, so the stored values arrive later through dataLoadingDone.
		// Until then, sessionCount and afkTime stay 0.
		loadData();
		
		// Disable rewards for this session only (if besides wanted)
		if(PluginMaster.getCfg().conf_rewardEarnDelay >= 0)
			this.disableRewardEarningSeconds(PluginMaster.getCfg().conf_rewardEarnDelay);
	}
	
	@SuppressWarnings("unchecked")
	private void dataLoadingDone(Object data) {
		if(data == null) {
			System.out.println("Data is null.");
			return;
		}
		if(!(data instanceof Object[])) {
			System.out.println("Data isnt an Array.");
			return;
		}
		Object dataArray[] = (Object[])data;
		// Any other shape leaves every loaded field at its default.
		if(dataArray.length != 6) {
			System.out.println("DataArray has wrong length.");
			return;
		}

		try {
			// Index 2 holds the stored session count; adding one counts the session that is
			// starting now, so a first join ends up at 1.
			this.sessionCount = (Long)dataArray[2] + 1L;

			// Compares the stored playtime at index 1 with the live value; the sign is dropped, so
			// 500 stored against 380 live gives 120 either way.
			long playtimeDiff = Math.abs((Long)dataArray[1] - this.getPlaytimeSeconds());
			long allowedDiff = PluginMaster.getCfg().conf_notifyPlaytimeDifference;
			// The difference is only reported when a limit is set and the player has a previous
			// session, so a first join never prints a warning.
			if(allowedDiff > 0L && playtimeDiff > allowedDiff && this.sessionCount > 1) {
				System.out.println(Utils.getFormatMessage(Message.SYS_CFG_DETECT_PT_DIFF, new String[]{playtimeDiff+"", id.toString()}));
			}
			
			this.afkTime = (Long)dataArray[3];
			// The map from storage is used directly, so changes made here go to that same map
			// object.
			this.rewardsEarned = (Map<String, Long>)dataArray[4];
			if(PluginMaster.getCfg().conf_useMysql)
				this.userID = (Integer)dataArray[5];
		} catch(NullPointerException e) {
			System.out.print("NPE Catched.");
			e.printStackTrace();
		}
	}
	
	public void editReward(Reward rw) {
		// Only one edit can be open per player, and a reward that is already being edited is
		// skipped.
		if(editingNow != null || rw.isInEdit()) return;
		
		editingNow = rw;
		rw.setInEdit(true);
		GUIManager.GUI g = guis.get("editItem");
		g.openInventory(p());
	}
	
	public void setEditRewardItem(CustomItem ci) {
		if(editingNow == null) return;
		
		// A saved item becomes part of what the reward hands out; null (cancel) saves nothing.
		if(ci != null)
			new RewardContent(editingNow).setInternalName("EditItem").setCustomItem(ci);
		editingNow.setInEdit(false);
		editingNow = null;
		GUIManager.GUI g = guis.get("editItem");
		g.delete();
	}
	
	public synchronized void logOut() {
		loggedOut = true;
		// Leaving AFK first adds the open AFK stretch to the counters and the statistic, so the
		// playtime cached on the next lines already has it removed.
		if(isAfk)
			setAfkState(false);
		// An edit left open is given up, so others can edit that reward.
		if(editingNow != null)
			editingNow.setInEdit(false);
		
		// Session-based rewards are dropped before the save so they can be earned again in the
		// next session.
		deleteSessionRewards();
		playtimeCached = getPlaytimeSeconds();
		saveData(true);
	}
	
	private void loadData() {
		final PlayerData pDat = this;
		new BukkitRunnable() {
			public void run() {
				CodeExec ce = new CodeExec(pDat) { public Object execCode() { dataLoadingDone(getParam()); return null; } };
				SaveManager.getPlayerData(ce);				
			}
		}.runTaskAsynchronously(PluginMaster.getInstance());
	}
	
	public void saveData(boolean remove) {
		final PlayerData pDat = this;
		new BukkitRunnable() {
			public void run() {
				// The player data is removed only after both saves have finished, so neither save
				// can run after the entry is gone.
				CodeExec ce2 = new CodeExec(pDat) { public Object execCode() { if(remove) PluginMaster.getInstance().removePlayerData(id); return null; } };
				CodeExec ce1 = new CodeExec(pDat) { public Object execCode() { SaveManager.setRewardData(ce2); return null; } };
				// Saves are chained in this order: player data first, then reward data, then the
				// optional removal.
				SaveManager.updatePlayerData(ce1);
			}
		}.runTaskAsynchronously(PluginMaster.getInstance());
	}
	
	private void deleteSessionRewards() {
		Map<String, Long> newRewardsEarned = new HashMap<String, Long>();
		for(String s : rewardsEarned.keySet()) {
			RewardCondition rc = Utils.getConditionByPath(s);
			
			// Paths that no longer match a condition are kept, so stored data is not lost when the
			// reward configuration changes.
			if(rc == null)
				newRewardsEarned.put(s, rewardsEarned.get(s));
			else if(rc.getCountType() != CountType.SESSIONTIME
				&& rc.getCountType() != CountType.AFKSESSIONTIME)
				newRewardsEarned.put(s, rewardsEarned.get(s));
		}
		rewardsEarned = newRewardsEarned;
	}
	
	public boolean setTime(CountType ct, long time) {
		
		if(ct == CountType.REALTIME) 
			return false;
		
		if(ct == CountType.PLAYTIME) {
			long diff = time - getPlaytimeSeconds();
			p().setStatistic(PluginMaster.vDiffer().getStatisticPlaytime(), p().getStatistic(PluginMaster.vDiffer().getStatisticPlaytime()) + (int)diff * 20);
		} else if(ct == CountType.SESSIONTIME) {
			this.loginTimestamp = System.currentTimeMillis() / 1000 - time;
		} else if(ct == CountType.AFKSESSIONTIME) {
			this.sessionAfk = time;
		} else if(ct == CountType.AFKTOTALTIME) {
			this.afkTime = time;
		}

		return true;
	}
	
	public void doRewardChecks() {
		
		checkRewardEnabling();
		
		if(!canGetRewards) return;
		
		final PlayerData pDat = this;
		
		// Rewards are checked inside the task manager, but each grant is sent back to the main
		// server thread with runTask.
		CodeExec toExec = new CodeExec() {
			public Object execCode() {
				// A check can run during or after the logout (the player is still online while
				// it quits); it would record the dropped session stamps again, so it holds the
				// PlayerData that logOut also holds.
				synchronized(pDat) {
					if(loggedOut) return null;
					for(String rwString : PluginMaster.getInstance().getLoadedRewards().keySet()) {
						Reward rw = PluginMaster.getInstance().getReward(rwString);
						if(rw.acquireRewardPossible(pDat)) {
							new BukkitRunnable() {
								
								@Override
								public void run() {
									rw.grantReward(pDat);
								}
								
							}.runTask(PluginMaster.getInstance());
						}
					}
				}
				return null;
			}
		};
		
		PluginMaster.getTaskManager().addTaskOrder(toExec);
		
	}
	
	public long getPlaytimeSeconds() {
		// Once the player is offline the value cached at logout is used, also when it is 0.
		if(p() == null) return playtimeCached;
		
		long pt = PluginMaster.vDiffer().getPlaytimeSeconds(p());
		// While the player is AFK, the running AFK stretch is taken off the live statistic because
		// it is only decremented when the player comes back.
		if(isAfk) pt -= ((System.currentTimeMillis() / 1000) - wentAfk);
		return pt;
	}
	
	public Reward getEdit() {
		return editingNow;
	}
	
	public Map<String, GUIManager.GUI> getGuis() {
		return guis;
	}
	
	public Map<String, String> getPlaceholders() {
		HashMap<String, String> ph = new HashMap<String, String>();
		ph.put("_EDITINV_DISPLAYNAME_", Utils.getFormatMessage(Message.INV_EDIT_NAME));
		ph.put("_EDITINV_CANCELITEM_DISPLAYNAME_", Utils.getFormatMessage(Message.INV_EDIT_CANCELITEM_NAME));
		ph.put("_EDITINV_CANCELITEM_LORE_", Utils.getFormatMessage(Message.INV_EDIT_CANCELITEM_LORE));
		ph.put("_EDITINV_SAVEITEM_DISPLAYNAME_", Utils.getFormatMessage(Message.INV_EDIT_SAVEITEM_NAME));
		ph.put("_EDITINV_SAVEITEM_LORE_", Utils.getFormatMessage(Message.INV_EDIT_SAVEITEM_LORE));
		return ph;
	}
	
	public void addGui(String internalName, GUIManager.GUI gui) {
		guis.put(internalName, gui);
	}
	
	public Player p() {
		return Bukkit.getPlayer(id);
	}
	
	public UUID getID() {
		return id;
	}
	
	public Integer getUserID() {
		return userID;
	}
	
	public void setRewardEarning(boolean canGetRewards) {
		this.canGetRewards = canGetRewards;
	}
	
	public boolean canGetRewards() {
		checkRewardEnabling();
		return canGetRewards;
	}
	
	public boolean hasReward(String rw) {
		return rewardsEarned.containsKey(rw);
	}
	
	public long getEarnedRewardTimestamp(String path) {
		if(!rewardsEarned.containsKey(path))
			return -1;
		else
			return rewardsEarned.get(path);
	}
	
	public void setRewardEarnedTimestamp(String path, Long value) {
		rewardsEarned.put(path, value);
	}
	
	public Map<String, Long> getRewardsEarned() {
		return rewardsEarned;
	}

	public long getLoginTimestamp() {
		return loginTimestamp;
	}
	
	public long getSessionTimeNow() {
		return (System.currentTimeMillis() / 1000) - loginTimestamp;
	}
	
	public boolean isAfk() {
		return isAfk;
	}
	
	public long getSessionCount() {
		return sessionCount;
	}
	
	public boolean afkCheck() {
		// A mark below 1 turns AFK detection off.
		if(PluginMaster.getCfg().conf_afkMark < 1) return false;
		if((System.currentTimeMillis() / 1000) - lastAction > PluginMaster.getCfg().conf_afkMark) {
			setAfkState(true);
			return true;
		}
		return false;
	}
	
	public void didAction() {
		lastAction = System.currentTimeMillis() / 1000;
		if(isAfk) setAfkState(false);
	}
	
	public void forceAfkState(boolean afk) {
		lastAction = System.currentTimeMillis() / 1000;
		// Only a change is applied: leaving AFK while not AFK would count an AFK stretch from a
		// stale start.
		if(afk != isAfk) setAfkState(afk);
	}
	
	private void setAfkState(boolean afk) {
		isAfk = afk;
		
		if(afk) {
			if(p() != null && PluginMaster.getCfg().conf_afkNotification)
				p().sendMessage(Utils.getFormatMessage(Message.NOTIFY_PLAYER_IS_AFK));
			// The AFK period is counted from the last action and not from this check, so the idle
			// minutes before conf_afkMark passed are included.
			wentAfk = lastAction;
		} else {
			
			calcPlaytimeAfkExit();
			
			if(p() != null && PluginMaster.getCfg().conf_afkNotification)
				p().sendMessage(Utils.getFormatMessage(Message.NOTIFY_PLAYER_IS_BACK));
		}
	}
	
	/**
	 * remove playtime by the absolute afk ammount time from player playtime 
	 */
	private void calcPlaytimeAfkExit() {
		
		// Calc afk result
		int afkTime = (int)((System.currentTimeMillis() / 1000) - wentAfk);
		
		this.afkTime += afkTime; 
		this.sessionAfk += afkTime;
		
		// Decrease playtime for session
		p().decrementStatistic(PluginMaster.vDiffer().getStatisticPlaytime(), afkTime*20); // Decrement playtime in ticks
	}
	
	public long getTotalAfkSeconds() {
		if(isAfk)
			return afkTime + ((System.currentTimeMillis() / 1000) - wentAfk);
		else
			return afkTime;
	}
	
	public long getSessionAfkSeconds() {
		if(isAfk)
			return sessionAfk + ((System.currentTimeMillis() / 1000) - wentAfk);
		else
			return sessionAfk;
	}
	
	public void disableRewardEarningSeconds(long time) {
		if(time < 0) return;
		
		this.canGetRewards = false;
		// Stores the time in seconds when earning turns back on; checkRewardEnabling reads it on
		// later checks.
		rewardEnableTimestamp = (System.currentTimeMillis() / 1000) + time;
	}
	
	private void checkRewardEnabling() {
		if(canGetRewards) return;
		// A timestamp of 0 means no delay is pending, so earning stays off until it is turned on
		// through setRewardEarning.
		if(rewardEnableTimestamp == 0) return;
		// Earning stays off until the current second reaches the stored enable time.
		if((System.currentTimeMillis() / 1000) - rewardEnableTimestamp < 0)
			return;
		
		// Ok, earning is enabled
		canGetRewards = true;
		rewardEnableTimestamp = 0;
		
		// A player who quit before the delay ended is still checked until its data is saved.
		if(p() != null && PluginMaster.getCfg().conf_sendRewardEarningMessage && !PluginMaster.getCfg().conf_disableRewards) {
			// Send msg
			p().sendMessage(Utils.getFormatMessage(Message.NOTIFY_PLAYER_REWARD_EARNING_ON));
		}
	}
}
