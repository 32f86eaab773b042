/*
 * Starts the plugin, builds its shared helpers and drives every online player's AFK, reward and
 * autosave checks from one repeating asynchronous clock. At enable time it sets up config and
 * storage, and stops there if the plugin was disabled meanwhile; otherwise it picks the
 * version-specific helper, registers listeners, loads rewards.yml, starts the clock and metrics,
 * and creates PlayerData for players already online. The static fields are shared singletons
 * reached through the static getters; per-player state lives in a UUID-keyed map. reloadPluginData
 * stops the clock, rereads config, messages and rewards, and restarts storage and the clock in
 * that order.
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

/**
 * Also serves as the "GLOBAL" GUI holder registered in initGuiStuff, keeping its GUIs by internal
 * name and offering no placeholders.
 */
public class PluginMaster extends JavaPlugin implements GUIManager.guiHolder {

    /**
     * Set at the very start of onEnable; until then every static getter returns null.
     */
    private static PluginMaster instance;
    private static Config config;
    private static TaskManager taskManager;
    private static GUIManager guiManager;
    private static WebUtils webUtils;
    /**
     * Captured in onEnable, which Bukkit runs on the server thread, and exposed by getMainThread
     * for comparison with the current thread.
     */
    private static Thread mainThread;
    private static VersionDiffer vDiffer;

    private Commands cmd = new Commands();
    private Map<String, GUIManager.GUI> guis = new HashMap<>();
    private Map<UUID, PlayerData> pData = new ConcurrentHashMap<>();
    private Map<String, Reward> loadedRewards = new HashMap<>();
    /**
     * Replaced as a whole through setTopPlaytime rather than edited here.
     */
    private List<Object[]> topPlaytime = new ArrayList<>();
    /**
     * Task id of the running main clock, kept so reloadPluginData can cancel it before starting a
     * new one.
     */
    private int mainClockID = 0;

    @Override
    public void onEnable() {
        // Start time for the enable duration printed at the end.
        long ms1 = System.currentTimeMillis();
        mainThread = Thread.currentThread();
        instance = this;
        new Utils(this);
        config = new Config(this);
        SaveManager.initialize();
        // Checked after config and storage setup; returning here leaves taskManager, guiManager,
        // webUtils and vDiffer null, which onDisable allows for.
        if(!this.getServer().getPluginManager().isPluginEnabled(instance)) {
            System.err.println("PTR disabled.");
            return;
        }
        // Applied before GUIs, messages or rewards are built so they use the configured colour
        // character.
        Utils.setColorCode(config.conf_colorChar);
        taskManager = new TaskManager(this);
        guiManager = new GUIManager(this);
        if(guiManager != null)
            this.initGuiStuff();
        webUtils = new WebUtils(this);
        // Runs before listeners are registered and the clock starts, so vDiffer is already set
        // when events and ticks arrive.
        this.getMinecraftVersion();
        this.getServer().getPluginManager().registerEvents(new Listeners(), this);
        // Rewards are loaded before the clock starts so its first tick sees them; players already
        // online get their PlayerData last.
        loadRewardData();
        startMainClock();
        startMetrics();
        startUpPlayers();
        System.out.println("[" + this.getDescription().getName() + "] Enabled! (" + (System.currentTimeMillis() - ms1) + "ms)");
    }

    @Override
    public void onDisable() {
        SaveManager.closeMysqlConnection();
        // Null when onEnable stopped early because the plugin was disabled.
        if(webUtils != null)
            webUtils.moveUpdate();
    }

    /**
     * The part before the first dash of the Bukkit version picks the implementation, e.g.
     * "1.13.2-R0.1-SNAPSHOT" gives "1.13.2" and Post13, as does any later minor version such as
     * "1.14.4"; older ones such as "1.12.2" fall to Pre13.
     */
    private void getMinecraftVersion() {
        String vString = Bukkit.getBukkitVersion();
        String[] v = vString.split("-");
        String version = v[0];
        // Only the minor number is compared; a version string with no second dotted part throws
        // ArrayIndexOutOfBoundsException, and a non-numeric one NumberFormatException.
        if(Integer.parseInt(version.split("\\.")[1]) >= 13)
            vDiffer = new Post13();
        else
            vDiffer = new Pre13();
    }

    public void reloadPluginData() {
        // Stopped first so no tick runs against a closed connection or a half-reloaded reward map.
        Bukkit.getScheduler().cancelTask(mainClockID);
        taskManager.setWorkStatus(false);
        if(guiManager != null)
            guiManager.reloadPreGuis();
        SaveManager.closeMysqlConnection();
        config = new Config(this);
        Utils.fillDefaultFile("lang.yml");
        Utils.loadMessages();
        webUtils.configUpdateLength();
        // Cleared before reloading so rewards removed from the file disappear and reloaded names
        // are not reported as duplicates.
        loadedRewards.clear();
        loadRewardData();
        // With MySQL, reopening storage, re-enabling tasks and restarting the clock run on an
        // async task so connecting does not block the caller.
        if(config.conf_useMysql) {
            BukkitRunnable br = new BukkitRunnable() {
                @Override
                public void run() {
                    SaveManager.initialize();
                    taskManager.setWorkStatus(true);
                    startMainClock();
                }
            };
            br.runTaskAsynchronously(this);
        } else {
            SaveManager.initialize();
            taskManager.setWorkStatus(true);
            startMainClock();
        }
        // Rebuilds PlayerData for everyone online.
        startUpPlayers();
    }

    private void initGuiStuff() {
        // "GLOBAL" always resolves to this plugin, whatever the source.
        guiManager.addModifier("GLOBAL", guiManager.new HolderInstanceInfo() {
            @Override
            GUIManager.guiHolder getInstance(Object source) {
                return PluginMaster.getInstance();
            }
        });
        guiManager.addModifier("PLAYER", guiManager.new HolderInstanceInfo() {
            @Override
            GUIManager.guiHolder getInstance(Object source) {
                // A source that is not a UUID logs the error and throws NullPointerException; a
                // null source throws at source.toString() first.
                if(!(source instanceof UUID)) {
                    System.err.println(Utils.getFormatMessage(Message.ERR_NO_GUIHOLD_INSTANCE, new String[]{source.toString()}));
                    throw new NullPointerException();
                }
                UUID id = (UUID)source;
                // May be null when that player has no PlayerData.
                return getPlayerData(id);
            }
        });
        guiManager.new guiFunction("saveItemToReward") {
            @Override
            protected void exec(InventoryClickEvent e, Object[] args) {
                // Takes the item at the middle slot by integer division, e.g. a 27-slot inventory
                // gives slot 13, the centre of a 3x9 grid.
                CustomItem ci = new CustomItem(e.getClickedInventory().getItem(e.getClickedInventory().getSize() / 2));
                PlayerData pDat = getPlayerData(e.getWhoClicked().getUniqueId());
                // Only players currently editing a reward are affected.
                if(pDat.getEdit() == null) {
                    return; //Something went wrong.
                }
                pDat.setEditRewardItem(ci);
            }
        };
        guiManager.new guiFunction("closeEditGui") {
            @Override
            protected void exec(InventoryClickEvent e, Object[] args) {
                PlayerData pDat = getPlayerData(e.getWhoClicked().getUniqueId());
                if(pDat.getEdit() == null) {
                    return; //Something went wrong.
                }
                // Closing the editor clears the pending reward item.
                pDat.setEditRewardItem(null);
            }
        };
        Utils.fillDefaultFile("guis" + File.separator + "p_editItem.egf");
    }

    private void startUpPlayers() {
        for(Player p : Bukkit.getOnlinePlayers()) {
            new PlayerData(p);
        }
    }

    private void startMainClock() {
        BukkitRunnable rb = new BukkitRunnable() {

            // Kept per runnable, so each restart of the clock begins a full save interval again.
            private long autoSaveCooldown = config.conf_saveInterval;

            @Override
            public void run() {
                boolean execSaveUpdate = false;
                if(autoSaveCooldown > 0)
                    autoSaveCooldown -= config.conf_clockDelay;
                // Saving fires once the countdown reaches or passes zero; e.g. interval 300 and
                // delay 60 saves every fifth tick, and delay 70 steps from 20 to -50 and saves on
                // that tick. An interval of 0 never counts down and hits this branch every tick,
                // but the per-player save is then skipped by the interval check below.
                if(autoSaveCooldown <= 0) {
                    execSaveUpdate = true;
                    autoSaveCooldown = config.conf_saveInterval;
                    System.out.print(Utils.getFormatMessage(Message.NOTIFY_CONSOLE_AUTO_SAVE));
                }
                // Runs on an async thread while players join and quit; pData is a concurrent map,
                // and its values are walked, so a player removed meanwhile is not looked up again.
                for(PlayerData pDat : pData.values()) {
                    // An afkMark of 0 or less turns the AFK check off; players already marked AFK
                    // are not checked again.
                    if(!pDat.isAfk() && config.conf_afkMark > 0)
                        pDat.afkCheck();
                    if(pDat.canGetRewards() && !config.conf_disableRewards)
                        pDat.doRewardChecks();
                    if(execSaveUpdate && config.conf_saveInterval > 0)
                        pDat.saveData(false);
                }
            }
        };
        // conf_clockDelay is in seconds and Bukkit counts in ticks, 20 per second, so a delay of
        // 60 gives 1200 ticks, for both the first run and the period.
        rb.runTaskTimerAsynchronously(instance, config.conf_clockDelay * 20, config.conf_clockDelay * 20);
        mainClockID = rb.getTaskId();
    }

    /**
     * Each chart value is computed when Metrics asks for it, so it reflects the current state,
     * e.g. the reward count after a reload.
     */
    private void startMetrics() {
        Metrics m = new Metrics(this);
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
                return config.conf_useMysql ? "MySQL-Storage" : "Filestorage";
            }
        });
        m.addCustomChart(new Metrics.SimplePie("plugin_data_b") {
            @Override
            public String getValue() {
                // Yields the Bukkit version, plugin name and "v" plus its version joined by
                // underscores, ending in "_mysql" or "_file".
                return Bukkit.getBukkitVersion() + "_" + getDescription().getName() + "_v" + getDescription().getVersion() + (config.conf_useMysql ? "_mysql" : "_file");
            }
        });
    }

    private void loadRewardData() {
        // The default file is written even when rewards are disabled, so it exists for later
        // editing.
        File f = new File(this.getDataFolder() + File.separator + "rewards.yml");
        if(!f.exists())
            this.saveResource("rewards.yml", true);
        if(config.conf_disableRewards)
            return;
        FileConfiguration fc = YamlConfiguration.loadConfiguration(f);
        if(fc.getKeys(false).contains("AdvancedRewards")) {
            for(String rwName : fc.getConfigurationSection("AdvancedRewards").getKeys(false)) {
                // Advanced rewards are read first, so when a name is already loaded the later
                // entry is the one dropped.
                if(loadedRewards.containsKey(rwName)) {
                    System.out.println(Utils.getFormatMessage(Message.SYS_RW_DUPLICATE, new String[]{rwName}));
                    continue;
                }
                String path = "AdvancedRewards." + rwName + ".";
                // Missing keys fall back to the literal strings "displayName" and "ConditionInfo",
                // unlike the null defaults of simple rewards.
                String displayName = fc.getString(path + "DisplayName", "displayName");
                List<String> PlayerMessages = fc.getStringList(path + "PlayerMessages");
                List<String> GlobalMessages = fc.getStringList(path + "GlobalMessages");
                String ConditionString = fc.getString(path + "ConditionInfo", "ConditionInfo");
                boolean multiObt =fc.getBoolean(path + "MultipleObtainable", false);
                Reward rw = new Reward(rwName);
                rw.setDisplayName(displayName).setGlobalMessages(GlobalMessages).setPlayerMessages(PlayerMessages).setConditionString(ConditionString).setMultiObtainable(multiObt);
                for(String cString : fc.getConfigurationSection("AdvancedRewards." + rwName).getKeys(false)) {
                    ConfigurationSection cs = fc.getConfigurationSection("AdvancedRewards." + rwName + "." + cString);
                    if(cs == null)
                        continue; //Isn't a config section (e.g. DisplayName), can be ignored here
                    String path2 = "AdvancedRewards." + rwName + "." + cString + ".";
                    // Matching is by case-insensitive substring, so "Condition1" and
                    // "timeCondition" are both conditions, and a key with both words, such as
                    // "conditionAction", counts as a condition because it is tested first.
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
                    } else if(cString.toLowerCase().contains("action")) {
                        RewardContent rc = new RewardContent(rw);
                        rc.setInternalName(cString);
                        rc.setRewardConsole(fc.getStringList(path2 + "RewardConsole"));
                        rc.setPlayerCommands(fc.getStringList(path2 + "RewardCommand"));
                    } else {
                        // print adds no newline, so consecutive messages run together on one line.
                        System.out.print("Undefined Keyset Found: " + cString);
                        continue;
                    }
                }
                // Called only after every subsection has been read, so it sees the reward's full
                // set of conditions and actions.
                rw.checkReward();
            }
        }
        if(fc.getKeys(false).contains("SimpleRewards")) {
            for(String rwName : fc.getConfigurationSection("SimpleRewards").getKeys(false)) {
                if(loadedRewards.containsKey(rwName)) {
                    System.out.println(Utils.getFormatMessage(Message.SYS_RW_DUPLICATE, new String[]{rwName}));
                    continue;
                }
                String path = "SimpleRewards." + rwName + ".";
                String displayName = fc.getString(path + "DisplayName", null);
                String ctString = fc.getString(path + "CountType", null);
                List<String> PlayerMessages = fc.getStringList(path + "PlayerMessages");
                List<String> GlobalMessages = fc.getStringList(path + "GlobalMessages");
                boolean multiObt =fc.getBoolean(path + "MultipleObtainable", false);
                long TimeMinimum = fc.getLong(path + "TimeMinimum", 0);
                long TimeMaximum = fc.getLong(path + "TimeMaximum", 0);
                List<String> RewardConsole = fc.getStringList(path + "RewardConsole");
                List<String> RewardCommand = fc.getStringList(path + "RewardCommand");
                String PermissionNeeded = fc.getString(path + "PermissionNeeded", null);
                Reward rw = new Reward(rwName);
                // The condition string "S_CD" matches the internal name given to the single
                // condition below, linking the two.
                rw.setDisplayName(displayName).setConditionString("S_CD").setGlobalMessages(GlobalMessages).setPlayerMessages(PlayerMessages).setMultiObtainable(multiObt);
                RewardCondition rc = new RewardCondition(rw);
                rc.setInternalName("S_CD").setCountType(ctString).setMinTime(TimeMinimum).setMaxTime(TimeMaximum).setPermission(PermissionNeeded);
                RewardContent rcon = new RewardContent(rw);
                rcon.setInternalName("S_CT").setPlayerCommands(RewardCommand).setRewardConsole(RewardConsole);
                rw.checkReward();
            }
        }
    }

    public Reward getRewardFromPath(String path) {
        // Only the first dotted part names the reward, e.g. "daily.S_CD" gives "daily"; a bare
        // "daily" has one part and returns null.
        String[] parts = path.split("\\.");
        if(parts.length < 2)
            return null;
        return loadedRewards.get(parts[0]);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        return this.cmd.CommandExecute(sender, cmd, label, args);
    }

    public static PluginMaster getInstance() {
        return instance;
    }

    public static Config getCfg() {
        return config;
    }

    public static TaskManager getTaskManager() {
        return taskManager;
    }

    public static Thread getMainThread() {
        return mainThread;
    }

    public static WebUtils getWebUtils() {
        return webUtils;
    }

    /**
     * Seconds between clock ticks, not scheduler ticks.
     */
    public long getClockTimer() {
        return config.conf_clockDelay;
    }

    public static VersionDiffer vDiffer() {
        return vDiffer;
    }

    public PlayerData getPlayerData(Player p) {
        return getPlayerData(p.getUniqueId());
    }

    public void addPlayerData(UUID id, PlayerData pDat) {
        pData.put(id, pDat);
    }

    public PlayerData getPlayerData(UUID id) {
        // Returns null for a UUID with no entry.
        return !pData.containsKey(id) ? null : pData.get(id);
    }

    /**
     * Reports whether an entry existed and was removed.
     */
    public boolean removePlayerData(UUID id) {
        if(!pData.containsKey(id))
            return false;
        pData.remove(id);
        return true;
    }

    public void addReward(String rewardName, Reward rw) {
        loadedRewards.put(rewardName, rw);
    }

    public Map<String, Reward> getLoadedRewards() {
        // Returns the live map, so callers see and cause later changes.
        return loadedRewards;
    }

    public Reward getReward(String rewardName) {
        return !loadedRewards.containsKey(rewardName) ? null : loadedRewards.get(rewardName);
    }

    public List<Object[]> getTopPlaytime() {
        return topPlaytime;
    }

    public void setTopPlaytime(List<Object[]> topPlaytime) {
        this.topPlaytime = topPlaytime;
    }

    @Override
    public Map<String, GUIManager.GUI> getGuis() {
        return guis;
    }

    @Override
    public Map<String, String> getPlaceholders() {
        // A new empty map on each call, so anything a caller adds is not kept.
        return new HashMap<>();
    }

    @Override
    public void addGui(String internalName, GUIManager.GUI Gui) {
        guis.put(internalName, Gui);
    }
}
