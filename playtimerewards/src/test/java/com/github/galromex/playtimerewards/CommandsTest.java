/*
 * Tests each command through a scripted server: lines starting with a name are sent by that
 * player, other lines by the console, whose output appears without a bracket tag. The tests cover
 * the /playtime forms, the top list with stored data, reload, settime, the afk toggle, and the
 * messages for bad input.
 */
package com.github.galromex.playtimerewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.galromex.playtimerewards.main.PluginMaster;

import org.junit.Test;

public class CommandsTest extends StandInTest {

    @Test
    public void playtimeOfOneselfAndOfAnotherPlayer() throws Exception {
        config();
        start();
        run("join Steve", "join Alex");
        Thread.sleep(1500);
        // Covers the command itself, the pt alias with a target, and the console form with a name.
        run("Steve /playtime", "Steve /pt Alex", "playtime Steve");
        // Seconds are left out of the expected text because they depend on timing.
        await("[Steve] Steve: playtime 0h 0m ");
        await(", sessions 1, AFK 0h 0m 0s");
        await("[Steve] Alex: playtime 0h 0m ");
        // The leading line break marks console output, which has no [name] tag.
        await("\nSteve: playtime 0h 0m ");
    }

    @Test
    public void topListsTheHighestStoredPlaytimes() throws Exception {
        config("Main.TopAmount", 3);
        // Dave has the lowest stored time, so TopAmount 3 must cut him.
        write("playerData.yml", "NewPTRExoSaveDat: true\nPlayerData:\n  " + id("Alex") + ": {pts: 300, sc: 1}\n  "
                + id("Bob") + ": {pts: 100, sc: 1}\n  " + id("Carl") + ": {pts: 200, sc: 1}\n  " + id("Dave") + ": {pts: 50, sc: 1}\n");
        start();
        // Carl is set to 200 and logs out, so his saved value is what the top list reads.
        run("join Carl", "ptr settime Carl PLAYTIME 200", "quit Carl");
        waitFor("Carl's last save", () -> data("Carl") == null);
        run("join Alex", "Alex /ptr top");
        await("[Alex] Top 3 playtimes:");
        await("[Alex] 1. Alex - 0h 5m 0s");
        await("[Alex] 2. Carl - 0h 3m 20s");
        // Bob's name is unknown, so his UUID string is shown in place of the name.
        await("[Alex] 3. " + id("Bob") + " - 0h 1m 40s");
        assertEquals(3, PluginMaster.getInstance().getTopPlaytime().size());
        // Dave's UUID must not appear anywhere in the log.
        assertFalse(server.getLog().contains(id("Dave").toString()));
    }

    @Test
    public void reloadPicksUpAChangedReward() throws Exception {
        config("Main.LoginDelay", 0);
        rewards("SimpleRewards:\n  Old: {DisplayName: O, CountType: PLAYTIME, TimeMinimum: 99999}\n");
        start();
        run("join Steve");
        Thread.sleep(1500);
        // New has no TimeMinimum and is expected right after the reload.
        rewards("SimpleRewards:\n  New: {DisplayName: N, CountType: PLAYTIME, PlayerMessages: ['got new']}\n");
        run("ptr reload");
        await("PlaytimeRewards reloaded.");
        assertEquals("[New]", PluginMaster.getInstance().getLoadedRewards().keySet().toString());
        await("[Steve] got new");
        // A reload must not count as a new session.
        assertEquals(1, data("Steve").getSessionCount());
    }

    @Test
    public void setTimeChangesWhatPlaytimeShows() throws Exception {
        config();
        start();
        // REALTIME is the one type the test expects to be refused.
        run("join Steve", "ptr settime Steve PLAYTIME 3600", "ptr settime Steve AFKTOTALTIME 120", "ptr settime Steve SESSIONTIME 600",
                "ptr settime Steve REALTIME 5", "Steve /playtime");
        await("PLAYTIME of Steve set to 3600 seconds.");
        await("REALTIME of Steve can't be set.");
        await("[Steve] Steve: playtime 1h 0m ");
        await(", this session 0h 10m ");
        await(", sessions 1, AFK 0h 2m 0s");
    }

    @Test
    public void afkTogglesOnesOwnState() throws Exception {
        config();
        start();
        run("join Steve", "Steve /ptr afk");
        await("[Steve] You are now AFK.");
        assertTrue(data("Steve").isAfk());
        run("Steve /ptr afk");
        await("[Steve] You are back.");
        assertFalse(data("Steve").isAfk());
    }

    @Test
    public void badInputGetsMessages() throws Exception {
        config();
        start();
        run("join Steve", "ptr", "ptr bogus", "playtime", "Steve /pt Nobody", "Steve /ptr reload", "Steve /ptr settime Steve PLAYTIME 1",
                "ptr settime Nobody PLAYTIME 1", "ptr settime Steve BOGUS 1", "ptr settime Steve PLAYTIME abc", "ptr settime Steve",
                "ptr afk", "ptr edit FirstHour", "perm Steve ptr.edit", "Steve /ptr edit Nope", "Steve /ptr edit");
        // Four console commands fall to usage: ptr, ptr bogus, playtime without a name, and
        // settime with too few arguments.
        assertEquals(4, count("\nUsage: /playtime [player]"));
        await("[Steve] No player Nobody is online.");
        await("[Steve] You need the permission ptr.reload.");
        await("[Steve] You need the permission ptr.settime.");
        await("\nNo player Nobody is online.");
        await("No count type BOGUS; use one of [REALTIME, PLAYTIME, SESSIONTIME, AFKTOTALTIME, AFKSESSIONTIME].");
        await("abc is not a number.");
        // The console's ptr afk and ptr edit both need a player.
        assertEquals(2, count("\nOnly a player can do that."));
        await("[Steve] No reward Nope is loaded.");
        await("[Steve] Usage: /playtime");
        // None of the bad input may raise an exception.
        assertFalse(server.getLog().contains("Exception"));
    }
}
