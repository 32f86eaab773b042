/*
 * Checks that the plugin enables in an empty data folder and writes its default files. It also
 * checks that the plugin picks its version-specific helper from the server version, which is set
 * through the standin.version system property before each start().
 */
package com.github.galromex.playtimerewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.github.galromex.playtimerewards.main.PluginMaster;
import com.github.galromex.playtimerewards.versions.Post13;
import com.github.galromex.playtimerewards.versions.Pre13;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class StartTest extends StandInTest {

    @Test
    public void enablesInAnEmptyFolderWithDefaultFiles() throws Exception {
        // cleanFolder left DATA empty, so this removes the folder and the plugin must create it
        // again.
        new File("plugins/PlaytimeRewards").delete();
        start();
        await("[PlaytimeRewards] Enabled!");
        for(String f : new String[] {"config.yml", "lang.yml", "rewards.yml", "playerData.yml", "guis/p_editItem.egf"})
            assertTrue(f, new File(DATA, f).isFile());
        assertEquals(new TreeSet<>(Arrays.asList("FirstHour", "EveryHalfHour")), new TreeSet<>(PluginMaster.getInstance().getLoadedRewards().keySet()));
    }

    @Test
    public void versionDifferPicksTheStatisticOfTheServerVersion() throws Exception {
        config();
        start();
        // Without the property, the default version selects Post13.
        assertTrue(PluginMaster.vDiffer() instanceof Post13);
        run("stop");
        System.setProperty("standin.version", "1.12.2-R0.1-SNAPSHOT");
        try {
            start();
            assertTrue(PluginMaster.vDiffer() instanceof Pre13);
            run("join Steve");
            Thread.sleep(1500);
            assertTrue(data("Steve").getPlaytimeSeconds() >= 1);
            // Pre13 playtime equals the PLAY_ONE_TICK statistic divided by 20 ticks a second, so
            // 40 ticks give 2 seconds.
            assertEquals(data("Steve").getPlaytimeSeconds(), server.getPlayer("Steve").getStatistic(org.bukkit.Statistic.PLAY_ONE_TICK) / 20);
            run("stop");
            System.setProperty("standin.version", "1.14.4-R0.1-SNAPSHOT");
            start();
            assertTrue(PluginMaster.vDiffer() instanceof Post13);
        } finally {
            // Cleared in finally so that later tests run on the default version again.
            System.clearProperty("standin.version");
        }
    }
}
