/*
 * Base class for the plugin tests. Each test gets fresh plugins and world folders, writes the
 * plugin's files under DATA before start(), and drives the server with console lines. Results are
 * read back from the log, the loaded player data or the saved YAML. stopServer stops a server that
 * is still running so the next test can start its own.
 */
package com.github.galromex.playtimerewards;

import static org.junit.Assert.assertTrue;

import com.github.galromex.playtimerewards.main.PlayerData;
import com.github.galromex.playtimerewards.main.PluginMaster;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.After;
import org.junit.Before;

import standin.StandInServer;

/**
 * Runs the plugin on the stand-in server in the test's working folder (target/test-run), loaded
 * from the classpath as the server loads it.
 */
public abstract class StandInTest {

    protected static final File DATA = new File("plugins/PlaytimeRewards");
    protected StandInServer server;

    @Before
    public void cleanFolder() throws IOException {
        delete(new File("plugins"));
        delete(new File("world"));
        DATA.mkdirs();
    }

    @After
    public void stopServer() throws Exception {
        if(server != null && server.isRunning())
            server.run("stop");
    }

    /**
     * config.yml with quick test settings (no web requests) and the given path/value pairs.
     */
    protected void config(Object... pairs) throws Exception {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new File(getClass().getResource("/config.yml").toURI()));
        // Defaults are set first and the caller's pairs after them, so a pair overrides a default.
        // For example, config("Main.LoginDelay", 0) turns the default 1 into 0, and a null value
        // removes the path.
        Object[] defaults = {"Main.ClockDelay", 1, "Main.LoginDelay", 1, "Main.AllowMessages", false, "Main.AutoUpdate", false};
        for(Object[] list : new Object[][] {defaults, pairs})
            for(int i = 0; i < list.length; i += 2)
                c.set((String)list[i], list[i + 1]);
        c.save(new File(DATA, "config.yml"));
    }

    protected void rewards(String yaml) throws IOException {
        write("rewards.yml", yaml);
    }

    protected void write(String file, String text) throws IOException {
        Files.write(new File(DATA, file).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected StandInServer start() throws Exception {
        server = new StandInServer(new File("."));
        server.start(true);
        return server;
    }

    protected void run(String... lines) throws InterruptedException {
        for(String line : lines)
            server.run(line);
    }

    protected void await(String text) throws InterruptedException {
        assertTrue("Not printed: " + text, server.await(text, 10000));
    }

    protected int count(String text) {
        // A limit of -1 keeps trailing empty parts, so n occurrences always split into n + 1
        // parts, even at the end of the log. quote makes brackets such as [Steve] literal.
        return server.getLog().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms and fails after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while(!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    protected static UUID id(String name) {
        // Builds the name-based UUID that Bukkit gives an offline-mode player of that name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    protected static PlayerData data(String name) {
        // Returns null while the player's data isn't loaded; StorageTest waits on that.
        return PluginMaster.getInstance().getPlayerData(id(name));
    }

    protected static YamlConfiguration yaml(String file) {
        return YamlConfiguration.loadConfiguration(new File(DATA, file));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles gives null for plain files and missing paths. Children are deleted first
        // because File.delete fails on a non-empty directory.
        for(File c : children == null ? new File[0] : children)
            delete(c);
        f.delete();
    }
}
