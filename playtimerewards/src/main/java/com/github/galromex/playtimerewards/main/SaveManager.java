/*
 * Stores each player's playtime statistics and earned-reward timestamps, either in MySQL or in
 * playerData.yml. initialize must run first. It picks the backend and fills the static state (the
 * mysql flag, the database name and the file handle) that every later call reads. Each public
 * operation switches on mysql to a backend method, which usually passes its result back by setting
 * the CodeExec param and calling execCode. File methods are synchronized and reload the YAML on
 * every call, while SQL methods take a connection per call from getConnection.
 */
package com.github.galromex.playtimerewards.main;

import com.github.galromex.playtimerewards.utils.CodeExec;
import com.github.galromex.playtimerewards.utils.Utils;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class SaveManager {

	/**
	 * Connection pool used while useHikari is true; it is built in createSqlHikari and closed in
	 * closeMysqlConnection.
	 */
	private static HikariDataSource dataSource;
	/**
	 * Single shared connection for the plain JDBC path; getConnection returns this same object on
	 * every call.
	 */
	private static Connection con;
	
	/**
	 * Set true only after a SQL connection has been opened; every dispatcher reads it to choose
	 * SQL over the file, and getConnection refuses to run without it.
	 */
	private static boolean mysql = false;
	/**
	 * Nothing in this class assigns it, so setupMysql always takes the Hikari branch.
	 */
	private static boolean useHikari = true;
	/**
	 * Schema name set when connecting; every SQL string qualifies its tables with it.
	 */
	private static String database = "";
	
	private static File pFile;
	/**
	 * Loaded during setup; the data methods reload pFile themselves instead of reading this.
	 */
	private static FileConfiguration pfc;
	
	/**
	 * On the SQL path setupFile never runs, so pFile stays unset.
	 */
	public static void initialize() {
		if (PluginMaster.getCfg().conf_useMysql) {
			setupMysql();
			return;
		}
		setupFile();
	}
	
	/**
	 * Callers may only use this while mysql is true, because it throws otherwise. With Hikari each
	 * call borrows a separate pooled connection that the caller must close, and a pool error is
	 * printed and yields null.
	 */
	private static Connection getConnection() {
		if (!mysql) {
			throw new NullPointerException();
		}
		if (useHikari) {
			try {
				return dataSource.getConnection();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			return con;
		}
		return null;
	}
	
	/**
	 * A file without the NewPTRExoSaveDat flag is treated as the old format. It is renamed to
	 * playerData_Pre2.9.yml, replaced by the default playerData.yml and loaded again by recursing.
	 * The recursion stops once the loaded file carries the flag.
	 */
	private static void setupFile() {
		mysql = false;
		pFile = new File(PluginMaster.getInstance().getDataFolder() + File.separator + "playerData.yml");
		pfc = YamlConfiguration.loadConfiguration(pFile);
		if (!pfc.getBoolean("NewPTRExoSaveDat", false)) {
			pFile.renameTo(new File(PluginMaster.getInstance().getDataFolder() + File.separator + "playerData_Pre2.9.yml"));
			Utils.fillDefaultFile("playerData.yml");
			pfc = YamlConfiguration.loadConfiguration(pFile);
			setupFile();
			return;
		}
	}
	
	private static void setupMysql() {
		if (useHikari) {
			createSqlHikari();
		} else {
			createSqlJdbc();
		}
	}
	
	/**
	 * No schema property is given to the pool, so queries name the schema through database
	 * instead.
	 */
	private static void createSqlHikari() {
		Config c = PluginMaster.getCfg();
		HikariConfig hikariConfig = new HikariConfig();
		hikariConfig.setDataSourceClassName("com.mysql.jdbc.jdbc2.optional.MysqlDataSource");
		hikariConfig.addDataSourceProperty("serverName", c.conf_sqlHost );
		hikariConfig.addDataSourceProperty("port" , c.conf_sqlPort );
		database = c.conf_sqlDatabase;
		hikariConfig.addDataSourceProperty("user", c.conf_sqlUser );
		hikariConfig.addDataSourceProperty("password", c.conf_sqlPassword );
		hikariConfig.addDataSourceProperty("useSSL", c.conf_sqlUseSSL);
		
		try {
			// A RuntimeException while building the pool disables the plugin and leaves mysql
			// false.
			SaveManager.dataSource = new HikariDataSource(hikariConfig);
		} catch (RuntimeException e) {
			System.out.print("Couldn´t open the sql connection.");
			PluginMaster.getInstance().getServer().getPluginManager().disablePlugin(PluginMaster.getInstance());
			return;
		}
		
		// Test borrow. The connection goes back to the pool when the block ends, and mysql turns
		// true only if it was open; tables are created afterwards.
		try (Connection con = SaveManager.dataSource.getConnection()) {
			if (con.isClosed()) {
				System.out.print("Couldn´t open the sql connection.");
				PluginMaster.getInstance().getServer().getPluginManager().disablePlugin(PluginMaster.getInstance());
				return;
			} else {
				mysql = true;
			}
		} catch (SQLException e) {
			PluginMaster.getInstance().getServer().getPluginManager().disablePlugin(PluginMaster.getInstance());
			e.printStackTrace();
			return;
		}
		setupSqlData();
	}
	
	private static void createSqlJdbc() {
		Config c = PluginMaster.getCfg();
		// No schema in the URL path; the credentials and SSL flag travel as query parameters.
		String mysqlURL = "jdbc:mysql://" + c.conf_sqlHost + ":" + c.conf_sqlPort 
				+ "/?user=" + c.conf_sqlUser + "&password=" + c.conf_sqlPassword + "&autoReconnect=true&useSSL=" + c.conf_sqlUseSSL;
		database = c.conf_sqlDatabase;
		try {
			Connection createDb = DriverManager.getConnection(mysqlURL);
			if (createDb.isClosed()) {
				System.out.print("Couldn´t open the sql connection.");
				PluginMaster.getInstance().getServer().getPluginManager().disablePlugin(PluginMaster.getInstance());
			}
			mysql = true;
			con = createDb;
		} catch (SQLException e) {
			System.out.print("Couldn´t open the sql connection.");
			PluginMaster.getInstance().getServer().getPluginManager().disablePlugin(PluginMaster.getInstance());
			e.printStackTrace();
		}
		setupSqlData();
	}
	
	private static void setupSqlData() {
		if (getConnection() == null) {
			return;
		}
		// UUID in SQL hat 36 characters, BIGINT(2) hat 2^63-1, VARCHAR = VARIABLE CHAR(max szahl der zeichen)
		try {
			if (getConnection().isClosed()) {
				return;
			}
			List<String> q = new ArrayList<>();
			q.add("CREATE DATABASE IF NOT EXISTS " + database);
			q.add("CREATE TABLE IF NOT EXISTS " + database + ".PTR_PlayerData (UserID BIGINT(2) AUTO_INCREMENT PRIMARY KEY , UUID CHAR(36), lastLogin BIGINT(2), playTime BIGINT(2), sessionCount BIGINT(2), afkTime BIGINT(2))");
			q.add("CREATE TABLE IF NOT EXISTS " + database + ".PTR_RewardData (RewardName VARCHAR(36) PRIMARY KEY, RewardValue BIGINT(2))");
			for (String t : q) {
				try (Statement s = getConnection().createStatement()) {
					s.executeUpdate(t);
				} catch (SQLException e) {
				}
			}
		} catch (SQLException e1) {
			PluginMaster.getInstance().getServer().getPluginManager().disablePlugin(PluginMaster.getInstance());
			e1.printStackTrace();
		}
	}
	
	/**
	 * True when running off the server main thread.
	 */
	private static boolean checkThread() {
		return Thread.currentThread() != PluginMaster.getMainThread();
	}
	
	/**
	 * Returns true off the main thread. On the main thread it first runs ce once with a null param
	 * and then returns false.
	 */
	private static boolean checkThread(CodeExec ce) {
		if (!checkThread()) {
			ce.setParam(null);
			ce.execCode();
			return false;
		}
		return true;
	}
	
	/**
	 * Binds every arg as a string at 1-based positions. Fewer '?' than args throws. Extra '?' are
	 * left unbound. An SQLException is printed and passed on to the caller.
	 */
	private static PreparedStatement createPreparedStatement(Connection con, String query, String... args) throws SQLException {
		if (StringUtils.countMatches(query, "?") < args.length) {
			throw new NullPointerException("Cannot fill PreparedStatement with too less args.");
		} else {
			try {
				PreparedStatement prStmt = con.prepareStatement(query);
				int index = 0;
				for (String str : args) {
					index++;
					prStmt.setString(index, str);
				}
				return prStmt;
			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/**
	 * Closing the pool ends all of its connections; resetting mysql makes getConnection throw from
	 * then on.
	 */
	public static void closeMysqlConnection() {
		if (!mysql) {
			return;
		}
		if (useHikari) {
			dataSource.close();
		} else {
			try {
				getConnection().close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		mysql = false;
	}
	
	public static void getPlayerData(CodeExec ce) {
		checkThread(ce);
		if (mysql) {
			getPlayerDataMySQL(ce);
		} else {
			getPlayerDataFile(ce);
		}
	}
	
	/**
	 * Result layout: o[0] lastLogin, o[1] playTime, o[2] sessionCount, o[3] afkTime, o[4] a map
	 * from reward name to value, o[5] UserID. An unknown UUID gets a new row, and its generated
	 * UserID is read back. Any SQL error passes null to ce.
	 */
	private static void getPlayerDataMySQL(CodeExec ce) {
		if (!(ce.getParam() instanceof PlayerData)) {
			return;
		}
		PlayerData pDat = (PlayerData) ce.getParam();
		String query0 = "SELECT EXISTS(SELECT * FROM " + database + ".PTR_PlayerData WHERE UUID = ?)";
		String createDataQuery = "INSERT INTO " + database + ".PTR_PlayerData (UUID, lastLogin, playTime, sessionCount, afkTime) VALUES (?, 0, 0, 1, 0)";
		String loadDataQuery = "SELECT * FROM " + database + ".PTR_PlayerData WHERE UUID = ?";
		try (Connection con = getConnection();
				PreparedStatement prStmt0 = createPreparedStatement(con, query0, pDat.getID().toString());
				PreparedStatement prStmt1 = createPreparedStatement(con, createDataQuery, pDat.getID().toString());
				PreparedStatement prStmt2 = createPreparedStatement(con, loadDataQuery, pDat.getID().toString())) {
			
			// Both queries run before the insert, so for a new player result2 is empty and the new
			// UserID needs the separate lookup below.
			try (ResultSet result0 = prStmt0.executeQuery();
					ResultSet result2 = prStmt2.executeQuery()) {
				boolean exist = false;
				// EXISTS returns a single row holding 0 or 1.
				while (result0.next()) {
					if (result0.getInt(1) > 0) {
						exist = true;
					}
				}
				int userID = 0;
				Object[] o = new Object[6];
				Map<String, Long> RewardValues = new HashMap<>();
				if (!exist) {
					// The new row is inserted with sessionCount 1, but the returned array holds
					// zeros, like the file backend.
					o[0] = 0L; o[1] = 0L; o[2] = 0L; o[3] = 0L;
					prStmt1.execute();
					String userIdQuery = "SELECT * FROM " + database + ".PTR_PlayerData WHERE UUID = ?";
					try (PreparedStatement prStmt11 = createPreparedStatement(con, userIdQuery, pDat.getID().toString());
							ResultSet rs11 = prStmt11.executeQuery()) {
						while (rs11.next()) {
							userID = rs11.getInt("UserID");
						}
					} catch (SQLException sqlError6) {
						ce.setParam(null);
						ce.execCode();
						sqlError6.printStackTrace();
						return;
					}
				} else {
					while (result2.next()) {
						o[0] = result2.getLong("lastLogin");
						o[1] = result2.getLong("playTime");
						o[2] = result2.getLong("sessionCount");
						o[3] = result2.getLong("afkTime");
						o[5] = result2.getInt("UserID");
						userID = result2.getInt("UserID");
					}
					//Load Rewards
					String LoadRewardsQuery = "SELECT * FROM " + database + ".PTR_RewardData WHERE RewardName LIKE '%" + userID + ".%'";
					try (PreparedStatement prStmt12 = createPreparedStatement(con, LoadRewardsQuery);
							ResultSet rs13 = prStmt12.executeQuery()) {
						while (rs13.next()) {
							String[] sp = rs13.getString("RewardName").split("\\.");
							// The LIKE also matches other users' rows, e.g. "12.daily" for UserID
							// 2, so only rows of this UserID are taken.
							if (!sp[0].equals(String.valueOf(userID))) {
								continue;
							}
							// Names are split on dots. "2.daily" yields ["2","daily"] and the key
							// "daily"; "2.a.b" yields the key "a.b"; a name with more dots is
							// dropped.
							if (sp.length == 3) {
								String name = sp[1] + "." + sp[2];
								RewardValues.put(name, rs13.getLong("RewardValue"));
							} else if (sp.length == 2) {
								RewardValues.put(sp[1], rs13.getLong("RewardValue"));
							}
						}
					} catch (SQLException sqlError6) {
						ce.setParam(null);
						ce.execCode();
						sqlError6.printStackTrace();
						return;
					}
				}
					
				o[4] = RewardValues;
				o[5] = userID;
				ce.setParam(o);
				ce.execCode();
			}
		} catch (SQLException e) {
			ce.setParam(null);
			ce.execCode();
			e.printStackTrace();
		}
	}
	
	/**
	 * Same result layout as the SQL path, except that o[5] is null because the file holds no
	 * UserID. The stored keys are lts, pts, sc and afks. Reward names keep '#' in place of '.',
	 * because Bukkit uses '.' to separate path parts; the loop below turns them back.
	 */
	private static synchronized void getPlayerDataFile(CodeExec ce) {
		FileConfiguration c = YamlConfiguration.loadConfiguration(pFile);
		if (!(ce.getParam() instanceof PlayerData)) {
			return;
		}
		PlayerData pDat = (PlayerData) ce.getParam();
		String path = "PlayerData." + pDat.getID().toString() + ".";
		Object[] o = new Object[6];
		Map<String, Long> RewardValues = new HashMap<>();
		
		// An unknown player has no stored session yet (the one starting now is counted on
		// loading) and everything else 0.
		if (!c.getConfigurationSection("PlayerData").getKeys(false).contains(pDat.getID().toString())) {
			o[0] = 0L;
			o[1] = 0L;
			o[2] = 0L;
			o[3] = 0L;
		} else {
			o[0] = c.getLong(path + "lts", 0L);
			o[1] = c.getLong(path + "pts", -77L);
			o[2] = c.getLong(path + "sc", 0L);
			o[3] = c.getLong(path + "afks", 0L);
			if (c.getConfigurationSection("PlayerData." + pDat.getID().toString() + "").getKeys(false).contains("Rewards")) {
				for (String s : c.getConfigurationSection(path + "Rewards").getKeys(false)) {
					String name = s.replace("#", ".");
					RewardValues.put(name, c.getLong(path + "Rewards." + s, 0L));
				}
			}
		}
		o[4] = RewardValues;
		o[5] = null;
		ce.setParam(o);
		ce.execCode();
	}
	
	public static void updatePlayerData(CodeExec ce) {
		checkThread(ce);
		if (mysql) {
			updatePlayerDataMysql(ce);
		} else {
			updatePlayerDataFile(ce);
		}
	}

	/**
	 * Writes only the four counters for this UUID; reward timestamps go through setRewardData. ce
	 * runs with its PlayerData param unchanged, and only when the update succeeds.
	 */
	private static void updatePlayerDataMysql(CodeExec ce) {
		String query0 = "UPDATE " + database + ".PTR_PlayerData SET lastLogin = ?, playTime = ?, sessionCount = ?, afkTime = ? WHERE UUID = ?";
		if (!(ce.getParam() instanceof PlayerData)) {
			return;
		}
		PlayerData pDat = (PlayerData) ce.getParam();
		try (Connection con = getConnection();
			PreparedStatement prStmt0 = con.prepareStatement(query0)) {
			prStmt0.setLong(1, pDat.getLoginTimestamp());
			prStmt0.setLong(2, pDat.getPlaytimeSeconds());
			prStmt0.setLong(3, pDat.getSessionCount());
			prStmt0.setLong(4, pDat.getTotalAfkSeconds());
			prStmt0.setString(5, pDat.getID().toString());
			prStmt0.execute();
			ce.execCode();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Re-reads the whole file, changes this player's four values and writes everything back.
	 * The four file methods are synchronized, so one read-change-write ends before the next begins.
	 */
	private static synchronized void updatePlayerDataFile(CodeExec ce) {
		FileConfiguration c = YamlConfiguration.loadConfiguration(pFile);
		if (!(ce.getParam() instanceof PlayerData)) {
			return;
		}
		PlayerData pDat = (PlayerData) ce.getParam();
		String path = "PlayerData." + pDat.getID() + ".";
		c.set(path + "lts", pDat.getLoginTimestamp());
		c.set(path + "pts", pDat.getPlaytimeSeconds());
		c.set(path + "sc", pDat.getSessionCount());
		c.set(path + "afks", pDat.getTotalAfkSeconds());
		try {
			c.save(pFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// ce runs even when saving failed, because the IOException is only printed.
		ce.execCode();
	}
	
	
	/**
	 * The callback receives [uuid, playTime] pairs for all stored players, in no particular order.
	 */
	public static void getTopPlayers(CodeExec ce, int amount) {
		checkThread(ce);
		if (mysql) {
			getTopPlayersMysql(ce, amount);
		} else {
			getTopPlayersFile(ce, amount);
		}
	}
	
	private static void getTopPlayersMysql(CodeExec ce, int amount) {
		String query = "SELECT * FROM " + database + ".PTR_PlayerData";
		try (Connection con = getConnection();
				PreparedStatement prStmt0 = createPreparedStatement(con, query);
				ResultSet rs0 = prStmt0.executeQuery()){
			List<Object[]> values = new ArrayList<>();
			while (rs0.next()) {
				String uuid = rs0.getString("UUID");
				// Each row adds a [UUID string, Long playTime] pair in result order.
				Long playTime = rs0.getLong("playTime");
				values.add(new Object[] {uuid, playTime});
			}
			ce.setParam(values);
			ce.execCode();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private static synchronized void getTopPlayersFile(CodeExec ce, int amount) {
		FileConfiguration c = YamlConfiguration.loadConfiguration(pFile);
		List<Object[]> values = new ArrayList<>();
		for (String uuid : c.getConfigurationSection("PlayerData").getKeys(false)) {
			// A player without pts counts as 0 here.
			values.add(new Object[] {uuid, c.getLong("PlayerData." + uuid + ".pts", 0L)});
		}
		ce.setParam(values);
		ce.execCode();
	}
	
	/**
	 * A param that is not a PlayerData makes ce run with null, and nothing is stored.
	 */
	public static void setRewardData(CodeExec ce) {
		checkThread(ce);
		if (!(ce.getParam() instanceof PlayerData)) {
			ce.setParam(null);
			ce.execCode();
			return;
		}
		PlayerData pDat = (PlayerData) ce.getParam();
		if (mysql) {
			setRewardDataMysql(pDat, ce);
		} else {
			setRewardDataFile(pDat, ce);
		}
	}
	
	/**
	 * Reads this user's stored reward rows, then builds a single multi-row upsert holding only the
	 * new or changed rewards. For example, with "5.daily"=100 stored and earned rewards daily=100
	 * and weekly=200, only ("5.weekly","200") is sent. Relies on pDat.getUserID, the value
	 * getPlayerDataMySQL returned in o[5].
	 */
	private static void setRewardDataMysql(PlayerData pDat, CodeExec ce) {
		// The LIKE also matches other users' rows, such as "15.x" for UserID 5. Those never equal
		// a key built as "5.x", so they do not change the comparison.
		String LoadRewardsQuery = "SELECT * FROM " + database + ".PTR_RewardData WHERE RewardName LIKE '%" + pDat.getUserID() + ".%'";
		
		Integer userID = pDat.getUserID();
		
		try (Connection con = getConnection();
				PreparedStatement prStmt0 = createPreparedStatement(con, LoadRewardsQuery);
				ResultSet result0 = prStmt0.executeQuery()) {
			Map<String, Long> RewardsCurrent = new HashMap<>();
			while (result0.next()) {
				RewardsCurrent.put(result0.getString("RewardName"), result0.getLong("RewardValue"));
			}
			
			StringBuilder sb = new StringBuilder("INSERT INTO " + database + ".PTR_RewardData (RewardName, RewardValue) VALUES ");
			List<String> params = new ArrayList<>();
			int amount = 0;
			for (String s : pDat.getRewardsEarned().keySet()) {
				String path = userID + "." + s;
				if (RewardsCurrent.containsKey(path)) {
					long oldVal = RewardsCurrent.get(path);
					long newVal = pDat.getEarnedRewardTimestamp(s);
					if (oldVal != newVal) {
						if (amount > 0) {
							sb.append(",");
						}
						sb.append("(?, ?)");
						params.add(path);
						// Bound as a string; MySQL converts it to the BIGINT column.
						params.add(String.valueOf(newVal));
						amount++;
						continue;
					}
					continue;
				} else {
					if (amount > 0) {
						sb.append(",");
					}
					sb.append("(?, ?)");
					params.add(path);
					params.add(String.valueOf(pDat.getEarnedRewardTimestamp(s)));
					amount++;
				}
			}
			// RewardName is the primary key, so a name that already exists updates its RewardValue
			// instead of failing.
			sb.append(" ON DUPLICATE KEY UPDATE RewardValue = VALUES(RewardValue);");
			// amount counts the appended tuples. With none, the statement would have an empty
			// VALUES list, so only ce runs.
			if (amount < 1) {
				ce.execCode();
				return;
			}
			
			try (PreparedStatement prStmt1 = createPreparedStatement(con, sb.toString(), params.toArray(new String[0]))) {
				prStmt1.execute();
			}
			ce.execCode();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes every earned reward, changed or not, with dots replaced so that each name stays one
	 * YAML key. For example, "a.b" is stored as "a#b", and getPlayerDataFile reverses this.
	 */
	private static synchronized void setRewardDataFile(PlayerData pDat, CodeExec ce) {
		FileConfiguration c = YamlConfiguration.loadConfiguration(pFile);
		String path = "PlayerData." + pDat.getID() + ".Rewards.";
		for (String s : pDat.getRewardsEarned().keySet()) {
			String name = s.replaceAll("\\.", "#");
			c.set(path + name, pDat.getRewardsEarned().get(s));
		}
		try {
			c.save(pFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs even when saving failed, because the IOException is only printed.
		ce.execCode();
	}
}
