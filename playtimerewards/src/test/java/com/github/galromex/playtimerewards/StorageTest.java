/*
 * Tests player data storage in playerData.yml and in MySQL: values saved on quit are read back on
 * the next join, the old file format is migrated, autosaves run, and a broken MySQL setup disables
 * the plugin. The tests poll while the plugin loads and saves in the background. They then inspect
 * the file, the database tables or SaveManager's top list. The MySQL test needs a reachable
 * server.
 */
package com.github.galromex.playtimerewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.github.galromex.playtimerewards.main.PluginMaster;
import com.github.galromex.playtimerewards.main.SaveManager;
import com.github.galromex.playtimerewards.utils.CodeExec;
import com.github.galromex.playtimerewards.utils.DefaultTasks;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.Test;

public class StorageTest extends StandInTest {

    /**
     * TimeMinimum 99999 is never reached in a test, so this reward only leaves its start stamp
     * under Slow.S_CD.
     */
    private static final String SLOW_REWARD = "SimpleRewards:\n  Slow: {DisplayName: S, CountType: PLAYTIME, TimeMinimum: 99999}\n";

    @Test
    public void fileKeepsPlayerDataAcrossSessions() throws Exception {
        config();
        rewards(SLOW_REWARD);
        // NewPTRExoSaveDat marks the file as current, so it isn't migrated. Alex is stored with
        // pts 500, sc 3 and afks 7 and stays offline until the second round.
        write("playerData.yml", "NewPTRExoSaveDat: true\nPlayerData:\n  " + id("Alex") + ": {lts: 1, pts: 500, sc: 3, afks: 7}\n");
        start();
        run("join Steve");
        waitFor("the reward's start stamp", () -> data("Steve") != null && data("Steve").hasReward("Slow.S_CD"));
        long stamp = data("Steve").getEarnedRewardTimestamp("Slow.S_CD");
        // Keeps Steve online for at least 2 seconds, which is checked later as pts >= 2.
        Thread.sleep(2500);
        run("quit Steve");
        // The data leaves memory only after the quit save, so the file is complete from here on.
        waitFor("the data dropped after saving", () -> data("Steve") == null);
        String path = "PlayerData." + id("Steve") + ".";
        assertEquals(1, yaml("playerData.yml").getLong(path + "sc", -1));
        assertTrue(yaml("playerData.yml").getLong(path + "pts", -1) >= 2);
        // The dot inside the reward key is stored as #, because a dot in a YAML path would nest
        // the key.
        assertEquals(stamp, yaml("playerData.yml").getLong(path + "Rewards.Slow#S_CD", -1));

        // The top list comes from storage, so it includes Alex, who hasn't joined in this run.
        Map<String, Long> top = topPlayers();
        assertEquals(500L, (long)top.get(id("Alex").toString()));
        assertTrue(top.get(id("Steve").toString()) >= 2);

        // In the second sessions, Steve's count goes from 1 to 2 and Alex's from the stored 3 to
        // 4, and Alex's 7 AFK seconds are kept.
        run("join Steve", "join Alex");
        // The session count is loaded before the other values, so the last one loaded is waited for too.
        waitFor("the stored sessions", () -> data("Steve").getSessionCount() == 2 && data("Alex").getSessionCount() == 4
                && data("Steve").hasReward("Slow.S_CD") && data("Alex").getTotalAfkSeconds() == 7);
        assertTrue(data("Steve").getPlaytimeSeconds() >= 2);
        assertEquals(stamp, data("Steve").getEarnedRewardTimestamp("Slow.S_CD"));
        // Alex's stored 500 seconds don't match what the server reports for him, and the plugin
        // logs the difference.
        await("Stored playtime of " + id("Alex") + " differs by 500 seconds");
    }

    @Test
    public void mysqlKeepsPlayerDataAcrossSessions() throws Exception {
        // Host, port, user and password come from the mysql.* system properties, with a local
        // server as the default. The database is dropped first so the run starts without old
        // tables.
        String url = "jdbc:mysql://" + System.getProperty("mysql.host", "127.0.0.1") + ":" + System.getProperty("mysql.port", "3306") + "/?useSSL=false";
        try(Connection con = DriverManager.getConnection(url, System.getProperty("mysql.user", "ptr"), System.getProperty("mysql.password", "ptr"));
                Statement st = con.createStatement()) {
            st.executeUpdate("DROP DATABASE IF EXISTS ptr_test");
            config("Main.MySQL", true, "MySQL.Host", System.getProperty("mysql.host", "127.0.0.1"), "MySQL.Port", System.getProperty("mysql.port", "3306"),
                    "MySQL.User", System.getProperty("mysql.user", "ptr"), "MySQL.Password", System.getProperty("mysql.password", "ptr"), "MySQL.Database", "ptr_test");
            rewards(SLOW_REWARD);
            start();
            assertTrue(PluginMaster.getInstance().isEnabled());
            run("join Steve");
            waitFor("the reward's start stamp", () -> data("Steve") != null && data("Steve").hasReward("Slow.S_CD"));
            long stamp = data("Steve").getEarnedRewardTimestamp("Slow.S_CD");
            int userId = data("Steve").getUserID();
            Thread.sleep(2500);
            run("quit Steve");
            waitFor("the data dropped after saving", () -> data("Steve") == null);
            // Exactly one player row must exist, holding Steve's UUID, his id, one session and his
            // playtime.
            try(ResultSet rs = st.executeQuery("SELECT * FROM ptr_test.PTR_PlayerData")) {
                assertTrue(rs.next());
                assertEquals(id("Steve").toString(), rs.getString("UUID"));
                assertEquals(userId, rs.getInt("UserID"));
                assertEquals(1, rs.getLong("sessionCount"));
                assertTrue(rs.getLong("playTime") >= 2);
                assertFalse(rs.next());
            }
            try(ResultSet rs = st.executeQuery("SELECT * FROM ptr_test.PTR_RewardData")) {
                assertTrue(rs.next());
                // Reward rows are keyed as <UserID>.<reward>, so user 3 and Slow.S_CD give
                // 3.Slow.S_CD.
                assertEquals(userId + ".Slow.S_CD", rs.getString("RewardName"));
                assertEquals(stamp, rs.getLong("RewardValue"));
            }
            assertTrue(topPlayers().get(id("Steve").toString()) >= 2);
            // The reward query also matches this row of UserID 1<userId>; it isn't Steve's.
            st.executeUpdate("INSERT INTO ptr_test.PTR_RewardData VALUES ('1" + userId + ".Slow.S_CD', 7)");

            run("join Steve");
            waitFor("the stored session", () -> data("Steve").getSessionCount() == 2);
            // Steve's own stamp must still hold against the value 7 of the inserted row.
            assertEquals(stamp, data("Steve").getEarnedRewardTimestamp("Slow.S_CD"));
            assertEquals(userId, (int)data("Steve").getUserID());
        }
    }

    @Test
    public void migrationAutosaveAndFileReadOrder() throws Exception {
        config("Main.DataSaveInterval", 1);
        // A playerData.yml without the marker counts as the old format. start() copies it to
        // playerData_Pre2.9.yml and leaves a marked file without the old entry.
        write("playerData.yml", "PlayerData:\n  old: {pts: 5}\n");
        start();
        assertEquals(5, yaml("playerData_Pre2.9.yml").getLong("PlayerData.old.pts", -1));
        assertTrue(yaml("playerData.yml").getBoolean("NewPTRExoSaveDat", false));
        assertNull(yaml("playerData.yml").get("PlayerData.old"));

        run("join Steve");
        await("Saving the data of the online players.");
        waitFor("an autosave of Steve", () -> yaml("playerData.yml").getLong("PlayerData." + id("Steve") + ".sc", -1) == 1);

        BlockingQueue<Object> read = new ArrayBlockingQueue<>(2);
        for(File f : new File[] {new File(DATA, "config.yml"), new File(DATA, "missing.yml")}) {
            // The read order loads the file passed with setParam. It hands the FileConfiguration,
            // or null for a file that doesn't exist, to the follow-up as its param.
            PluginMaster.getTaskManager().addTaskOrder(DefaultTasks.getFileReadOrder().setParam(f), new CodeExec() {
                public Object execCode() {
                    // ArrayBlockingQueue rejects null elements, so a null result is passed on as
                    // the string null.
                    read.add(getParam() == null ? "null" : getParam());
                    return null;
                }
            });
            // Each result is taken before the next file is queued, so it always belongs to f.
            Object result = read.poll(10, TimeUnit.SECONDS);
            if(f.exists())
                assertEquals(1, ((FileConfiguration)result).getLong("Main.ClockDelay", -1));
            else
                assertEquals("null", result);
        }
    }

    @Test
    public void autosaveRunsWhenTheIntervalIsNoMultipleOfTheClockDelay() throws Exception {
        // An interval of 3 isn't a whole number of clock steps of 2, yet an autosave with Steve
        // must still happen.
        config("Main.ClockDelay", 2, "Main.DataSaveInterval", 3);
        start();
        run("join Steve");
        waitFor("an autosave of Steve", () -> yaml("playerData.yml").getLong("PlayerData." + id("Steve") + ".sc", -1) == 1);
    }

    @Test
    public void overlappingFileSavesKeepEveryPlayer() throws Exception {
        config("Main.DataSaveInterval", 1);
        start();
        String[] names = {"Steve", "Alex", "Bob", "Carl", "Dana", "Eve"};
        // Player i gets (i + 1) * 1000 of playtime, so Steve gets 1000 and Eve gets 6000.
        for(int i = 0; i < names.length; i++)
            run("join " + names[i], "ptr settime " + names[i] + " PLAYTIME " + (i + 1) * 1000);
        int saves = count("Saving the data of the online players.");
        // Waits for two autosaves after the settime commands, and then 500 ms more for the last
        // write.
        waitFor("two more autosaves", () -> count("Saving the data of the online players.") >= saves + 2);
        Thread.sleep(500);
        for(int i = 0; i < names.length; i++)
            assertTrue(names[i], yaml("playerData.yml").getLong("PlayerData." + id(names[i]) + ".pts", -1) >= (i + 1) * 1000);
        assertTrue(yaml("playerData.yml").getBoolean("NewPTRExoSaveDat", false));
        // Cannot load is what YamlConfiguration.loadConfiguration logs for a file it can't read,
        // so none may appear.
        assertFalse(server.getLog().contains("Cannot load"));
    }

    @Test
    public void missingOrUnreachableMysqlDisablesThePlugin() throws Exception {
        // The null value removes MySQL.Host, which leaves the settings incomplete.
        config("Main.MySQL", true, "MySQL.Host", null);
        start();
        await("MySQL is on, but the MySQL settings in config.yml are incomplete.");
        await("Disabling the plugin: MySQL storage could not be set up.");
        assertFalse(PluginMaster.getInstance().isEnabled());
        run("stop");

        // Nothing answers on port 1 here, so enabling must fail as well.
        config("Main.MySQL", true, "MySQL.Host", "127.0.0.1", "MySQL.Port", "1");
        start();
        assertFalse(PluginMaster.getInstance().isEnabled());
    }

    /** SaveManager's top list pairs as a map, read off the main thread as the plugin does. */
    @SuppressWarnings("unchecked")
    private static Map<String, Long> topPlayers() throws InterruptedException {
        BlockingQueue<Object> answer = new ArrayBlockingQueue<>(1);
        SaveManager.getTopPlayers(new CodeExec() {
            public Object execCode() {
                answer.add(getParam());
                return null;
            }
        }, 10);
        Map<String, Long> top = new HashMap<>();
        // Each entry pairs the UUID, as a string, with the stored playtime, as a Long.
        for(Object[] pair : (List<Object[]>)answer.poll(10, TimeUnit.SECONDS))
            top.put((String)pair[0], (Long)pair[1]);
        return top;
    }
}
