/*
 * Bootstraps and runs the playtime rewards plugin on a Bukkit server. onEnable builds the shared
 * static helpers (config, save manager, task, GUI and web helpers) in a fixed order, loads rewards
 * from rewards.yml, creates data for players already online and starts a repeating asynchronous
 * clock. That clock walks every PlayerData on each run for AFK checks, reward checks and periodic
 * saves. reloadPluginData stops the clock, rebuilds config, messages and rewards, reinitializes
 * storage and restarts the clock. Static getters hand the helpers to the rest of the plugin, and
 * the instance also acts as the global GUI holder.
 */
package com.github.galromex.playtimerewards.main;

import com.github.galromex.playtimerewards.reward.Reward;
import com.github.galromex.playtimerewards.reward.RewardCondition;
import com.github.galromex.playtimerewards.reward.RewardContent;
import com.github.galromex.playtimerewards.utils.CustomItem;
import com.github.galromex.playtimerewards.utils.Message;
import com.github.galromex.playtimerewards.utils.Utils;
import com.github.galromex.playtimerewards.versions.Post13;
import com.github.galromex.playtimerewards.versions.Pre13;
import com.github.galromex.playtimerewards.versions.VersionDiffer;
import com.github.galromex.playtimerewards.web.Metrics;
import com.github.galromex.playtimerewards.web.WebUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class PluginMaster extends JavaPlugin implements GUIManager.guiHolder {
	
	
	/**
	 * These statics are assigned in onEnable (config again on reload), so their getters return
	 * null if called before enabling.
	 */
	private static PluginMaster instance;
	private static Config config;
	private static TaskManager taskManager;
	private static GUIManager guiManager;
	private static WebUtils webUtils;
	private static Thread mainThread;
	private static VersionDiffer vDiffer;
	private Commands cmd = new Commands();
	private Map<String, GUIManager.GUI> guis = new HashMap<>();
	/**
	 * Concurrent because the clock iterates it on an asynchronous task while entries are added and
	 * removed through the public methods below.
	 */
	private Map<UUID, PlayerData> pData = new ConcurrentHashMap<>();
	private Map<String, Reward> loadedRewards = new HashMap<>();
	private List<Object[]> topPlaytime = new ArrayList<>();
	/**
	 * Id of the scheduled clock task, kept so reloadPluginData can cancel it before a new clock is
	 * started.
	 */
	private int mainClockID = 0;
	
	
	
	public void onEnable() {
		long ms1 = System.currentTimeMillis();
		
		// onEnable runs on the server's main thread, so capturing it here lets getMainThread hand
		// that thread out.
		mainThread = Thread.currentThread();
		instance = this;
		new Utils(this);
		
		config = new Config(this);
		SaveManager.initialize();
		
		//Check if still enabled, or database connection failed
		if(!getServer().getPluginManager().isPluginEnabled(instance)) {
			System.err.println("PTR disabled.");
			// Returning here leaves taskManager, guiManager, webUtils and vDiffer null and starts
			// no listeners, clock or metrics.
			return;
		}
		
		Utils.setColorCode(config.conf_colorChar);
		taskManager = new TaskManager(this);
		guiManager = new GUIManager(this);
		if(guiManager != null) initGuiStuff();
		webUtils = new WebUtils(this);
		
		getMinecraftVersion();
		
		getServer().getPluginManager().registerEvents(new Listeners(), this);
		loadRewardData();
		startMainClock();
		startMetrics();
		startUpPlayers();
		
		System.out.println("[" + getDescription().getName() + "] Enabled! (" + (System.currentTimeMillis()-ms1) + "ms)");
	}
	
	public void onDisable() {
		SaveManager.closeMysqlConnection();
		
		// Null when onEnable stopped early because the plugin was disabled.
		if(webUtils != null) webUtils.moveUpdate();
	}
    
    private void getMinecraftVersion() {
    	String vString = Bukkit.getBukkitVersion();
		String[] v = vString.split("-");
		// For a Bukkit version such as 1.12.2-R0.1-SNAPSHOT, splitting on the dash leaves 1.12.2,
		// whose second dot-separated part, 12, is parsed below.
		String version = v[0];
		
		// 1.13 and every later minor version (e.g. "1.14.4") select Post13, and older versions get
		// Pre13.
		if(Integer.parseInt(version.split("\\.")[1]) >= 13)
			vDiffer = new Post13();
		else
			vDiffer = new Pre13();
    }
    
	public void reloadPluginData() {
		// The clock is cancelled and the task manager's work status set to false before config,
		// storage and rewards are replaced; both are restored once storage is initialized again.
		Bukkit.getScheduler().cancelTask(mainClockID);
		taskManager.setWorkStatus(false);
		
		//Prepare Reloading tasks
		if(guiManager != null) guiManager.reloadPreGuis();
		
		//Load basics
		SaveManager.closeMysqlConnection();
		// A fresh Config replaces the static one, so code reading getCfg afterwards sees the
		// reloaded values.
		config = new Config(this);
		Utils.fillDefaultFile("lang.yml");
		Utils.loadMessages();
		webUtils.configUpdateLength();
		
		//Load rewards
		loadedRewards.clear();
		loadRewardData();
		
		//Load player data
		if(config.conf_useMysql) {
			// With MySQL, reconnecting runs on an asynchronous task so the server thread doesn't
			// wait on the database; the work status and clock come back only after initialize
			// returns there.
			new BukkitRunnable() {
				@Override
				public void run() {
					SaveManager.initialize();
					taskManager.setWorkStatus(true);
					startMainClock();
				}
			}.runTaskAsynchronously(this);
		} else {
			SaveManager.initialize();
			taskManager.setWorkStatus(true);
			startMainClock();
		}
		// This runs straight after the branch above, so in the MySQL case it does not wait for the
		// asynchronous initialize to finish.
		startUpPlayers();
	}
	
	private void initGuiStuff() {
		// GLOBAL resolves to this plugin instance whatever the source is, so GUIs using it share
		// the guis map held here.
		guiManager.addModifier("GLOBAL", guiManager.new HolderInstanceInfo() {
			@Override
			GUIManager.guiHolder getInstance(Object source) {
				return PluginMaster.getInstance();
			}
		});
		// PLAYER needs a UUID source and returns that player's PlayerData, which is null if none
		// is registered; any other source is logged and ends in a NullPointerException.
		guiManager.addModifier("PLAYER", guiManager.new HolderInstanceInfo() {
			@Override
			GUIManager.guiHolder getInstance(Object source) {
				if(source instanceof UUID) {
					UUID id = (UUID) source;
					return getPlayerData(id);
				} else {
					System.err.println(Utils.getFormatMessage(Message.ERR_NO_GUIHOLD_INSTANCE, new String[]{source.toString()}));
					throw new NullPointerException();
				}
			}
		});
		
		guiManager.new guiFunction("saveItemToReward") {
			@Override
			protected void exec(InventoryClickEvent e, Object[] args) {
				// Reads the slot at half the inventory size, the middle of the edit GUI; for a
				// 27-slot inventory that is slot 13, the centre of the middle row.
				CustomItem ci = new CustomItem(e.getClickedInventory().getItem(e.getClickedInventory().getSize()/2));
				
				PlayerData pDat = getPlayerData(e.getWhoClicked().getUniqueId());
				// Only applies while the clicking player has an edit in progress; otherwise the
				// click changes nothing.
				if(pDat.getEdit() == null) return;
				pDat.setEditRewardItem(ci);
			}
		};
		guiManager.new guiFunction("closeEditGui") {
			@Override
			protected void exec(InventoryClickEvent e, Object[] args) {
				PlayerData pDat = getPlayerData(e.getWhoClicked().getUniqueId());
				if(pDat.getEdit() == null) return;
				// Closing the edit GUI clears the pending item by setting it to null.
				pDat.setEditRewardItem(null);
			}
		};
		
		Utils.fillDefaultFile("guis" + File.separator + "p_editItem.egf");
	}
	
	private void startUpPlayers() {
		for(Player p : Bukkit.getOnlinePlayers()) {
			// Creates data for players already connected when the plugin is enabled or reloaded;
			// the new objects are not kept here.
			new PlayerData(p);
		}
	}
	
	private void startMainClock() {
		BukkitRunnable rb = new BukkitRunnable() {
			// The starting value is taken when the runnable is created, so each restart of the
			// clock begins a full save interval again.
			private long autoSaveCooldown = config.conf_saveInterval;
			public void run() {
				boolean execSaveUpdate = false;
				// The save fires once this countdown reaches or passes zero. For example, 300 with a
				// delay of 5 saves every 60th run, and 300 with a delay of 70 every fifth run.
				if(autoSaveCooldown > 0L) autoSaveCooldown -= config.conf_clockDelay;
				if(autoSaveCooldown <= 0L) {
					execSaveUpdate = true;
					autoSaveCooldown = config.conf_saveInterval;
					System.out.print(Utils.getFormatMessage(Message.NOTIFY_CONSOLE_AUTO_SAVE));
				}
				
				// Players join and quit while this runs; the concurrent map's values are walked, so
				// a player removed meanwhile is not looked up again.
				for(PlayerData pDat : pData.values()) {
					// AFK checks run only for players not already AFK, and only when conf_afkMark
					// is positive.
					if(!pDat.isAfk()) {
						if(config.conf_afkMark > 0) {
							pDat.afkCheck();
						}
					}
					
					if(pDat.canGetRewards() && !config.conf_disableRewards) {
						pDat.doRewardChecks();
					}
					
					// With an interval of 0 or less the countdown never rises above zero, so
					// execSaveUpdate is set on every run and this check is what keeps saveData
					// from being called.
					if(execSaveUpdate && config.conf_saveInterval > 0) {
						pDat.saveData(false);
					}
				}
			}
		};
		// Delay and period are in ticks; at 20 ticks per second a clockDelay of 5 becomes 100
		// ticks, so runs are five seconds apart. The task runs off the main thread.
		rb.runTaskTimerAsynchronously(instance, config.conf_clockDelay*20, config.conf_clockDelay*20);
		mainClockID = rb.getTaskId();
	}
	private void startMetrics() {
		Metrics m = new Metrics(this);
		// Each pie's value comes from its getValue callback, which reads loadedRewards and config
		// when called rather than copying them here.
		m.addCustomChart(new Metrics.SimplePie("reward_count") {
			@Override
			public String getValue() {
				return loadedRewards.size() + "";
			}
		});
		m.addCustomChart(new Metrics.SimplePie("auto_update") {
			@Override
			public String getValue() {
				return config.conf_autoUpdate + "";
			}
		});
		m.addCustomChart(new Metrics.SimplePie("save_type") {
			@Override
			public String getValue() {
				return config.conf_useMysql?"MySQL-Storage":"Filestorage";
			}
		});
		m.addCustomChart(new Metrics.SimplePie("plugin_data_b") {
			@Override
			public String getValue() {
				return Bukkit.getBukkitVersion() + "_" + getDescription().getName() + "_v" + getDescription().getVersion() + (config.conf_useMysql?"_mysql":"_file");
			}
		});
	}
	
	private void loadRewardData() {
		File f = new File(getDataFolder() + File.separator + "rewards.yml");
		// The default file is written even when rewards are disabled, because this happens before
		// the early return below.
		if(!f.exists()) saveResource("rewards.yml", true);
		if(config.conf_disableRewards) return;
		FileConfiguration fc = YamlConfiguration.loadConfiguration(f);
		if(fc.getKeys(false).contains("AdvancedRewards")) {
			for(String rwName : fc.getConfigurationSection("AdvancedRewards").getKeys(false)) {
				// Scalar reward settings sit directly under the reward name; each falls back to a
				// default when missing, and MultipleObtainable defaults to false.
				String path = "AdvancedRewards" + "." + rwName + ".";
				String displayName = fc.getString(path + "DisplayName", "displayName");
				List<String> PlayerMessages = fc.getStringList(path + "PlayerMessages");
				List<String> GlobalMessages = fc.getStringList(path + "GlobalMessages");
				String ConditionString = fc.getString(path + "ConditionInfo", "ConditionInfo");
				boolean multiObt = fc.getBoolean(path + "MultipleObtainable", false);
				Reward rw = new Reward(rwName);
				rw.setDisplayName(displayName).setGlobalMessages(GlobalMessages).setPlayerMessages(PlayerMessages).setConditionString(ConditionString).setMultiObtainable(multiObt);
				// The same keys are walked again; plain values such as DisplayName have no section
				// and are skipped, leaving only nested blocks.
				for(String cString : fc.getConfigurationSection("AdvancedRewards." + rwName).getKeys(false)) {
					ConfigurationSection cs = fc.getConfigurationSection("AdvancedRewards." + rwName + "." + cString);
					if(cs == null) continue;
					String path2 = "AdvancedRewards." + rwName + "." + cString + ".";
					// Case-insensitive substring match: a block named Condition1 or firstCONDITION
					// becomes a condition and Action_Give becomes content, while a name holding
					// both words is treated as a condition because this test comes first.
					if(cString.toLowerCase().contains("condition")) {
						RewardCondition rc = new RewardCondition(rw);
						rc.setInternalName(cString);
						rc.setCountType(fc.getString(path2 + "CountType", "None"));
						rc.setAllowedWorlds(fc.getStringList(path2 + "AllowedWorlds"));
						rc.setDeniedWorlds(fc.getStringList(path2 + "DeniedWorlds"));
						rc.setMaxTime(fc.getLong(path2 + "TimeMaximum", 0));
						rc.setMinTime(fc.getLong(path2 + "TimeMinimum", 0));
						rc.denyTimestamp(fc.getBoolean(path2 + "NoTimestamp", false));
						rc.setPermission(fc.getString(path2 + "PermissionNeeded", ""));
						rw.addCondition(rc);
					} else {
						if(cString.toLowerCase().contains("action")) {
							RewardContent rc = new RewardContent(rw);
							rc.setInternalName(cString);
							rc.setRewardConsole(fc.getStringList(path2 + "RewardConsole"));
							rc.setPlayerCommands(fc.getStringList(path2 + "RewardCommand"));
							rw.addContent(rc);
						} else {
							// Blocks matching neither word are only logged and otherwise ignored.
							System.out.print("Undefined Keyset Found: " + cString);
						}
					}
				}
			}
		}
	}
	public Reward getRewardFromPath(String path) {
		String[] parts = path.split("\\.");
		// For daily.Condition1 the split gives daily and Condition1 and reward daily is looked up;
		// a path with no dot, such as daily, yields null even if that reward exists.
		if(parts.length < 2) return null;
		else return loadedRewards.get(parts[0]);
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		return this.cmd.CommandExecute(sender, cmd, label, args);
	}
	
	public static PluginMaster getInstance() { return instance; }
	public static Config getCfg() { return config; }
	public static TaskManager getTaskManager() { return taskManager; }
	public static Thread getMainThread() { return mainThread; }
	public static WebUtils getWebUtils() { return webUtils; }
	public long getClockTimer() { return config.conf_clockDelay; }
	public static VersionDiffer vDiffer() { return vDiffer; }
	
	public PlayerData getPlayerData(Player p) { return getPlayerData(p.getUniqueId()); }
	public void addPlayerData(UUID id, PlayerData pDat) { pData.put(id, pDat); }
	/**
	 * Returns null for a UUID with no registered data.
	 */
	public PlayerData getPlayerData(UUID id) { return !pData.containsKey(id) ? null : pData.get(id); }
	/**
	 * Returns true only when an entry for the UUID existed and was removed.
	 */
	public boolean removePlayerData(UUID id) {
		if(!pData.containsKey(id)) return false;
		
		pData.remove(id);
		return true;
	}
	
	public void addReward(String rewardName, Reward rw) { loadedRewards.put(rewardName, rw); }
	public Map<String, Reward> getLoadedRewards() { return loadedRewards; }
	public Reward getReward(String rewardName) { return !loadedRewards.containsKey(rewardName) ? null : loadedRewards.get(rewardName); }
	
	public List<Object[]> getTopPlaytime() { return topPlaytime; }
	/**
	 * Replaces the list reference wholesale, so a caller still holding the list from an earlier
	 * getTopPlaytime keeps seeing the old rows.
	 */
	public void setTopPlaytime(List<Object[]> topPlaytime) { this.topPlaytime = topPlaytime; }
	
	@Override
	public Map<String, GUIManager.GUI> getGuis() { return guis; }
	@Override
	public Map<String, String> getPlaceholders() { return new HashMap<>(); }
	@Override
	public void addGui(String internalName, GUIManager.GUI Gui) { guis.put(internalName, Gui); }

}
