/*
 * Reads the plugin's config.yml from its data folder into public fields that other code reads
 * directly. The constructor loads once and then passes the filled-in instance to Listeners. MySQL
 * settings are checked as a group: if any of them is missing, MySQL is turned off and the plugin
 * is disabled.
 */
package com.github.galromex.playtimerewards.main;

import com.github.galromex.playtimerewards.utils.Message;
import com.github.galromex.playtimerewards.utils.Utils;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class Config {
	
	
	/**
	 * Plugin whose data folder holds config.yml and which is disabled when the MySQL settings are
	 * incomplete.
	 */
	private JavaPlugin main;
	
	public String conf_sqlHost, conf_sqlPort, conf_sqlUser, conf_sqlPassword, conf_sqlDatabase, conf_autoUpdateLength;
	
	public char conf_colorChar;
	
	public long conf_saveInterval, conf_afkMark, conf_rewardEarnDelay, conf_clockDelay, conf_notifyPlaytimeDifference, conf_topTimeRefresh;
	
	public int conf_topAmount;
	
	public boolean conf_useMysql, conf_autoUpdate, conf_allowMessages, conf_sqlUseSSL, conf_afkOnCancel, conf_kickErrorPlayers, conf_afkNotification, conf_afk_cancelOnMove, conf_afk_cancelOnInteract, conf_afk_cancelOnLook, conf_afk_cancelOnChat, conf_disableRewards, conf_sendRewardEarningMessage;

	
	
	public Config(JavaPlugin main) {
		this.main = main;
		Utils.fillDefaultFile("config.yml");
		// Loading runs before Listeners.setConfig, so Listeners gets an instance whose fields are
		// already set.
		loadConfig();
		
		Listeners.setConfig(this);
	}
	
	/**
	 * Public, so it can be called again to reload. Each call rewrites the general settings, but
	 * the MySQL fields are only rewritten when Main.MySQL is true.
	 */
	public void loadConfig() {
		
		File f = new File(main.getDataFolder() + File.separator + "config.yml");
		if (!f.exists()) Utils.fillDefaultFile("config.yml");
		FileConfiguration cfg = YamlConfiguration.loadConfiguration(f);
		
		// Only the first character is kept, so a value of "&&" gives '&'.
		conf_colorChar = cfg.getString("Main.ColorChar", "&").charAt(0);
		conf_saveInterval = cfg.getLong("Main.DataSaveInterval", 1800);
		conf_afkMark = cfg.getLong("Afk.AfkTimer", 300);
		conf_clockDelay = cfg.getLong("Main.ClockDelay", 2);
		conf_rewardEarnDelay = cfg.getLong("Main.LoginDelay", 2);
		conf_notifyPlaytimeDifference = cfg.getLong("Main.NotifyPlaytimeDifference", 10);
		conf_afkNotification = cfg.getBoolean("Afk.AfkNotification", true);
		conf_topAmount = cfg.getInt("Main.TopAmount", 10);
		conf_autoUpdate = cfg.getBoolean("Main.AutoUpdate", true);
		conf_sendRewardEarningMessage = cfg.getBoolean("Main.conf_sendRewardEarningMessage", true);
		conf_autoUpdateLength = cfg.getString("Main.WhenToUpdate", "Snapshot");
		conf_disableRewards = cfg.getBoolean("Main.DisableRewards", false);
		conf_allowMessages = cfg.getBoolean("Main.AllowMessages", true);
		conf_afkOnCancel = cfg.getBoolean("Main.AfkOnCancel", true);
		conf_afk_cancelOnInteract = cfg.getBoolean("Afk.CancelOnInteract", true);
		conf_afk_cancelOnMove = cfg.getBoolean("Afk.CancelOnMove", true);
		conf_afk_cancelOnLook = cfg.getBoolean("Afk.CancelOnLook", true);
		conf_afk_cancelOnChat = cfg.getBoolean("Afk.CancelOnChat", true);
		
		// When this is false, the connection fields are not touched: on the first load they stay
		// null, and on a reload they keep their earlier values.
		conf_useMysql = cfg.getBoolean("Main.MySQL", false);
		if (conf_useMysql) {
			conf_sqlHost = cfg.getString("MySQL.Host", null);
			conf_sqlPort = cfg.getString("MySQL.Port", null);
			conf_sqlUser = cfg.getString("MySQL.User", null);
			conf_sqlPassword = cfg.getString("MySQL.Password", null);
			conf_sqlDatabase = cfg.getString("MySQL.Database", null);
			conf_sqlUseSSL = cfg.getBoolean("MySQL.useSSL", false);
			
			// Incomplete MySQL settings: report and disable the plugin
			if (conf_sqlHost == null || conf_sqlPort == null || conf_sqlUser == null || conf_sqlPassword == null || conf_sqlDatabase == null) {
				// The flag is cleared before the plugin is disabled, so code reading it afterwards
				// sees MySQL as off.
				conf_useMysql = false;
				System.err.println(Utils.getFormatMessage(Message.ERR_MISSING_MYSQL_DATA));
				System.err.println(Utils.getFormatMessage(Message.ERR_DISABLE_MYSQL));
				main.getServer().getPluginManager().disablePlugin(main);
			}
		}
		
	}
	
	
	
	
}
