/*
 * Tests the plugin's web features: update download and install, the message of the day with its
 * notification and ban, the bStats metrics, and the version comparison. Responses are files that
 * serve() writes under web/, laid out by host and path. The standin.web property is set before
 * each test, and @After clears every property the tests set.
 */
package com.github.galromex.playtimerewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.galromex.playtimerewards.main.PluginMaster;
import com.github.galromex.playtimerewards.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebTest extends StandInTest {

    private static final File WEB = new File("web").getAbsoluteFile();
    private static final String SPIGET = "api.spiget.org/v2/resources/60266/";

    @Before
    public void webStandIn() {
        System.setProperty("standin.web", WEB.getPath());
    }

    @After
    public void clearProperties() {
        System.clearProperty("standin.web");
        System.clearProperty("standin.ip");
        System.clearProperty("standin.bstats.delay");
    }

    private static void serve(String path, String body) throws Exception {
        File f = new File(WEB, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void newerVersionIsDownloadedAndReplacesThePluginJarOnStop() throws Exception {
        // 2.9.1 is newer than the running 2.9 only when a third version part counts, and Snapshot
        // is set for that. The last title in updates is the one that is logged.
        serve(SPIGET + "versions", "[{\"name\": \"2.9\"}, {\"name\": \"2.9.1\"}]");
        serve(SPIGET + "updates", "[{\"title\": \"Old\"}, {\"title\": \"Faster saves\"}]");
        serve(SPIGET + "download", "new plugin jar");
        config("Main.AutoUpdate", true, "Main.WhenToUpdate", "Snapshot");
        start();
        await("Downloading version 2.9.1.");
        await("Update: Faster saves");
        await("Update downloaded; it is installed when the server stops.");
        // The download first lands in PR_NewVersion.jar. It replaces plugins/PlaytimeRewards.jar
        // only on stop, and stop also removes the downloaded file.
        assertEquals("new plugin jar", new String(Files.readAllBytes(new File(DATA, "PR_NewVersion.jar").toPath())));
        run("stop");
        assertEquals("new plugin jar", new String(Files.readAllBytes(new File("plugins/PlaytimeRewards.jar").toPath())));
        assertFalse(new File(DATA, "PR_NewVersion.jar").exists());
    }

    @Test
    public void failedDownloadIsNeitherReportedNorInstalled() throws Exception {
        serve(SPIGET + "versions", "[{\"name\": \"2.9\"}, {\"name\": \"3.0\"}]");
        serve(SPIGET + "updates", "[{\"title\": \"Big\"}]");
        // Without the download file, the fetch fails with FileNotFoundException, and neither an
        // install nor its cleanup may be logged.
        new File(WEB, SPIGET + "download").delete();
        config("Main.AutoUpdate", true);
        start();
        await("FileNotFoundException");
        run("stop");
        assertFalse(server.getLog().contains("Update downloaded"));
        assertFalse(server.getLog().contains("The downloaded update was removed"));
    }

    @Test
    public void messageOfTheDayNotificationAndIpBan() throws Exception {
        // As the awaits show, the |- line is printed as the message, and the :- maintenance line
        // becomes a notification. The .- line disables a server with the IP it names.
        serve("motd.example/ptr-v29motd", "|-Welcome to the test server\n:-maintenance.true.Restart at noon\n.-192.0.2.7\n");
        serve(SPIGET + "versions", "[{\"name\": \"2.9\"}]");
        config("Main.AllowMessages", true, "Main.AutoUpdate", true);
        start();
        await("[PlaytimeRewards]Welcome to the test server");
        await("[PlaytimeRewards] NOTIFICATION: Restart at noon");
        await("No newer version found.");
        // The fetched message file is kept only briefly, as tmp_propf.
        waitFor("the temporary file deleted", () -> !new File(DATA, "tmp_propf").exists());
        assertTrue(PluginMaster.getInstance().isEnabled());
        run("stop");

        // Reporting the IP from the .- line makes the plugin disable itself.
        System.setProperty("standin.ip", "192.0.2.7");
        start();
        waitFor("the banned server disabled", () -> !PluginMaster.getInstance().isEnabled());
    }

    @Test
    public void metricsPostTheChartsValuesWhenSent() throws Exception {
        // The first metrics send comes after 3 s instead of 5 minutes.
        System.setProperty("standin.bstats.delay", "3");
        config();
        start();
        // The rewards file is written after start, so reward_count shows the single reward that
        // ptr reload loaded.
        rewards("SimpleRewards:\n  Only: {DisplayName: O, CountType: PLAYTIME}\n");
        run("ptr reload");
        waitFor("the metrics POST", () -> !server.getPosts().isEmpty());
        JSONObject data = (JSONObject)JSONValue.parse(server.getPosts().get(0));
        assertEquals("PlaytimeRewards", data.get("pluginName"));
        Map<Object, Object> charts = new HashMap<>();
        for(Object o : (JSONArray)data.get("customCharts"))
            charts.put(((JSONObject)o).get("chartId"), ((JSONObject)((JSONObject)o).get("data")).get("value"));
        assertEquals("1", charts.get("reward_count"));
        assertEquals("false", charts.get("auto_update"));
        assertEquals("Filestorage", charts.get("save_type"));
        // Server version, plugin name, plugin version and storage type, joined with underscores.
        assertEquals("1.13.2-R0.1-SNAPSHOT_PlaytimeRewards_v2.9_file", charts.get("plugin_data_b"));
    }

    @Test
    public void newerVersionStringComparesTheConfiguredParts() {
        // Entry k first differs from 2.9 at part k + 1. It is newer when parts reaches k + 1, but
        // not with one part fewer, so 2.9.1 wins with 3 parts and ties with 2.
        String[] newerAt = {"3.0", "2.10", "2.9.1", "2.9.0.1", "2.9.0.0.1"};
        for(int parts = 1; parts <= 5; parts++) {
            assertTrue(newerAt[parts - 1], Utils.newerVersionString(newerAt[parts - 1], "2.9", parts));
            if(parts > 1)
                assertFalse(newerAt[parts - 1], Utils.newerVersionString(newerAt[parts - 1], "2.9", parts - 1));
        }
        assertFalse(Utils.newerVersionString("2.8.5", "2.9", 3));
        // An equal version isn't newer.
        assertFalse(Utils.newerVersionString("2.9", "2.9", 5));
    }
}
