/*
 * Tests AFK detection against a scripted server. Each test sets config keys, starts the plugin,
 * drives players with text commands and waits for log lines or conditions. The tests cover the AFK
 * timer, each action switch, Main.AfkOnCancel, a zero timer, what logout writes to playerData.yml,
 * and forcing AFK off.
 */
package com.github.galromex.playtimerewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.Test;

public class AfkTest extends StandInTest {

    @Test
    public void idlePlayerBecomesAfkAndMovingBringsItBack() throws Exception {
        config("Afk.AfkTimer", 2);
        start();
        run("join Steve");
        await("[Steve] You are now AFK.");
        Thread.sleep(1000);
        run("move Steve");
        await("[Steve] You are back.");
        long afk = data("Steve").getTotalAfkSeconds();
        // Only one second is slept after the AFK message, yet at least 3 are expected, so the idle
        // stretch of the 2-second timer counts as AFK too.
        assertTrue(afk >= 3);
        // With a single session, the total and session AFK counters must be equal.
        assertEquals(afk, data("Steve").getSessionAfkSeconds());
        // Session time minus playtime equals the AFK seconds within 1, so AFK time is left out of
        // playtime but stays in session time.
        assertEquals(afk, data("Steve").getSessionTimeNow() - data("Steve").getPlaytimeSeconds(), 1);
    }

    @Test
    public void eachActionEndsAfkOnlyWhileItsSwitchIsOn() throws Exception {
        config("Afk.AfkTimer", 1);
        start();
        run("join Steve");
        String[] actions = {"move Steve", "look Steve", "interact Steve", "chat Steve hello"};
        for(int i = 0; i < actions.length; i++) {
            // A cumulative count: after the n-th action, n back messages must be in the log.
            final int backs = i + 1;
            // Steve must be AFK again before each action, or the action would have nothing to end.
            waitFor("AFK before " + actions[i], () -> data("Steve").isAfk());
            run(actions[i]);
            waitFor("back after " + actions[i], () -> count("[Steve] You are back.") == backs);
        }
        run("stop");

        // A second start with all four switches off: no action may end AFK.
        config("Afk.AfkTimer", 1, "Afk.CancelOnMove", false, "Afk.CancelOnLook", false, "Afk.CancelOnInteract", false, "Afk.CancelOnChat", false);
        start();
        run("join Steve");
        await("[Steve] You are now AFK.");
        run(actions);
        assertTrue(data("Steve").isAfk());
        // Not one back message may appear.
        assertFalse(server.getLog().contains("You are back."));
    }

    @Test
    public void afkOnCancelDecidesWhetherACancelledActionCounts() throws Exception {
        config("Afk.AfkTimer", 1, "Main.AfkOnCancel", false);
        start();
        run("join Steve");
        await("[Steve] You are now AFK.");
        // A move that another plugin cancelled, tested under both AfkOnCancel settings.
        run("cancelled move Steve");
        assertTrue(data("Steve").isAfk());
        run("stop");

        config("Afk.AfkTimer", 1, "Main.AfkOnCancel", true);
        start();
        run("join Steve");
        await("[Steve] You are now AFK.");
        run("cancelled move Steve");
        assertFalse(data("Steve").isAfk());
    }

    @Test
    public void afkTimerZeroTurnsDetectionOff() throws Exception {
        config("Afk.AfkTimer", 0);
        start();
        run("join Steve");
        // Three seconds is well past any timer the other tests use, so a zero timer must never
        // mark the player AFK.
        Thread.sleep(3000);
        assertFalse(data("Steve").isAfk());
    }

    @Test
    public void logoutClosesTheAfkStretchAndDropsSessionTimestamps() throws Exception {
        config("Afk.AfkTimer", 1, "Main.LoginDelay", 0);
        rewards("""
                SimpleRewards:
                  Session: {DisplayName: S, CountType: SESSIONTIME, TimeMinimum: 99999}
                  AfkSession: {DisplayName: A, CountType: AFKSESSIONTIME, TimeMinimum: 99999}
                  Total: {DisplayName: T, CountType: PLAYTIME, TimeMinimum: 99999}
                """);
        String path = "PlayerData." + id("Steve") + ".";
        // Gone#Condition belongs to no loaded reward and must come through the save unchanged as
        // 5.
        write("playerData.yml", "NewPTRExoSaveDat: true\nPlayerData:\n  " + id("Steve") + ": {sc: 1, pts: 0, Rewards: {Gone#Condition: 5}}\n");
        start();
        run("join Steve");
        await("[Steve] You are now AFK.");
        // Both session-based rewards must have written their start stamps before the quit.
        waitFor("the start stamps", () -> data("Steve").hasReward("Session.S_CD") && data("Steve").hasReward("AfkSession.S_CD"));
        Thread.sleep(1000);
        run("quit Steve");
        waitFor("the data dropped after saving", () -> data("Steve") == null);
        YamlConfiguration file = yaml("playerData.yml");
        // The open AFK stretch is added to afks at logout.
        assertTrue(file.getLong(path + "afks", 0) >= 2);
        // Session-bound stamps are dropped on logout, while the PLAYTIME reward's stamp is kept.
        assertNull(file.get(path + "Rewards.Session#S_CD"));
        assertNull(file.get(path + "Rewards.AfkSession#S_CD"));
        assertTrue(file.get(path + "Rewards.Total#S_CD") != null);
        assertEquals(5, file.getLong(path + "Rewards.Gone#Condition", -1));
    }

    @Test
    public void forcingAfkOffForAPlayerWhoIsNotAfkChangesNoCounter() throws Exception {
        config();
        start();
        run("join Steve");
        Thread.sleep(1000);
        long playtime = data("Steve").getPlaytimeSeconds();
        // Turning AFK off for a player who is not AFK must not add AFK time or lower playtime.
        data("Steve").forceAfkState(false);
        assertEquals(0, data("Steve").getTotalAfkSeconds());
        assertTrue(data("Steve").getPlaytimeSeconds() >= playtime);
    }
}
