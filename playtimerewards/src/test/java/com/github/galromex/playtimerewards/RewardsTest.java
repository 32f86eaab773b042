/*
 * Tests reward granting end to end, and two helpers on their own. Most tests write config.yml and
 * rewards.yml, call start(), type console lines such as join, nick, world and perm, and then wait
 * for log lines. A player name in brackets at the start of a log line marks a message that player
 * received. conditionStrings feeds Utils.checkConditions a fixed map of names. The TaskManager
 * tests build their own manager on the running plugin and watch it with latches and atomic
 * counters.
 */
package com.github.galromex.playtimerewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.galromex.playtimerewards.main.PluginMaster;
import com.github.galromex.playtimerewards.main.TaskManager;
import com.github.galromex.playtimerewards.utils.CodeExec;
import com.github.galromex.playtimerewards.utils.Utils;
import com.github.galromex.playtimerewards.utils.Utils.conCheck;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RewardsTest extends StandInTest {

    @Test
    public void advancedRewardIsGrantedOnceWithMessagesAndCommands() throws Exception {
        config();
        // ConditionInfo combines the two condition sections below by their keys, so the reward
        // needs both the playtime and the session minimum.
        rewards("""
                AdvancedRewards:
                  Starter:
                    DisplayName: '&6Starter'
                    ConditionInfo: 'ConditionPlayed & ConditionSession'
                    PlayerMessages: ['&aYou got <REWARD>, <PLAYER>!']
                    GlobalMessages: ['<PREFIX><PLAYER><SUFFIX> earned <REWARD>.']
                    ConditionPlayed: {CountType: PLAYTIME, TimeMinimum: 2}
                    ConditionSession: {CountType: SESSIONTIME, TimeMinimum: 1}
                    Action: {RewardConsole: ['say <PLAYER> got it'], RewardCommand: ['playtime']}
                """);
        start();
        // Both players earn the reward, and each one's global message reaches the other.
        // <PREFIX><PLAYER><SUFFIX> shows the nickname set here, so Alex sees '[VIP] Steve'.
        run("join Alex", "join Steve", "nick Steve [VIP] Steve", "nick Alex Alex*");
        await("[Steve] You got Starter, Steve!");
        await("[Alex] [VIP] Steve earned Starter.");
        await("[Steve] Alex* earned Starter.");
        await("CONSOLE issued server command: /say Steve got it");
        await("Steve issued server command: /playtime");
        await("[Steve] Steve: playtime");
        // After four more seconds of clock steps, a reward without MultipleObtainable must still
        // have been announced exactly once.
        Thread.sleep(4000);
        assertEquals(1, count("[Steve] You got Starter"));
    }

    @Test
    public void simpleRewardThatIsMultiObtainableIsGrantedAgain() throws Exception {
        // LoginDelay 0 lets Steve earn rewards right after joining, which the plugin announces
        // with the line awaited below.
        config("Main.LoginDelay", 0);
        rewards("""
                SimpleRewards:
                  Bonus:
                    DisplayName: 'Bonus'
                    CountType: PLAYTIME
                    TimeMinimum: 1
                    MultipleObtainable: true
                    PlayerMessages: ['Bonus for <PLAYER>']
                    RewardConsole: ['give <PLAYER> emerald 1']
                """);
        start();
        run("join Steve");
        await("[Steve] You can earn rewards now.");
        await("CONSOLE issued server command: /give Steve emerald 1");
        // Polls for up to 10 s for the repeat grant that MultipleObtainable allows. The check is
        // at least 2 because more grants may land before the assert.
        long first = System.currentTimeMillis();
        while(count("[Steve] Bonus for Steve") < 2 && System.currentTimeMillis() - first < 10000)
            Thread.sleep(100);
        assertTrue(count("[Steve] Bonus for Steve") >= 2);
    }

    @Test
    public void conditionStrings() {
        // With A true, B false and C true, '(B | C) & !(A & B)' is true & !false, so TRUE. 'B | C
        // & B' is FALSE whether & binds first or the string is read left to right.
        Map<String, Boolean> v = new HashMap<>();
        v.put("A", true);
        v.put("B", false);
        v.put("C", true);
        assertEquals(conCheck.FALSE, Utils.checkConditions(v, "A & B"));
        assertEquals(conCheck.TRUE, Utils.checkConditions(v, "A|B"));
        assertEquals(conCheck.TRUE, Utils.checkConditions(v, "!B"));
        assertEquals(conCheck.TRUE, Utils.checkConditions(v, "(B | C) & !(A & B)"));
        assertEquals(conCheck.FALSE, Utils.checkConditions(v, "B | C & B"));
        // A name that is not in the map gives ERROR, even in 'C | D' where C alone settles an or.
        // An unclosed bracket, a stray bracket and a trailing operator also give ERROR.
        assertEquals(conCheck.ERROR, Utils.checkConditions(v, "A & D"));
        assertEquals(conCheck.ERROR, Utils.checkConditions(v, "C | D"));
        assertEquals(conCheck.ERROR, Utils.checkConditions(v, "(A & B"));
        assertEquals(conCheck.ERROR, Utils.checkConditions(v, "A &"));
        assertEquals(conCheck.ERROR, Utils.checkConditions(v, "A B)"));
        assertTrue(Utils.conToBool(conCheck.TRUE));
        assertFalse(Utils.conToBool(conCheck.ERROR));
    }

    @Test
    public void worldsPermissionAndTimeMaximumDecide() throws Exception {
        config("Main.LoginDelay", 0);
        // Vip needs the vip permission, NetherOnly needs the world nether, and NotInEnd fails only
        // in the_end. Never, a REALTIME reward with only a TimeMaximum of 100, must not be granted
        // at any point here.
        rewards("""
                SimpleRewards:
                  Vip: {DisplayName: V, CountType: PLAYTIME, PermissionNeeded: vip, PlayerMessages: ['got vip']}
                  Never: {DisplayName: X, CountType: REALTIME, TimeMaximum: 100, PlayerMessages: ['got never']}
                AdvancedRewards:
                  NetherOnly:
                    DisplayName: N
                    ConditionInfo: Condition
                    PlayerMessages: ['got nether']
                    Condition: {CountType: PLAYTIME, AllowedWorlds: [nether]}
                  NotInEnd:
                    DisplayName: E
                    ConditionInfo: Condition
                    PlayerMessages: ['got not-end']
                    Condition: {CountType: PLAYTIME, DeniedWorlds: [the_end]}
                """);
        start();
        // In the_end each of the three reachable rewards fails its own check, so for 3 s no log
        // line may contain 'got'.
        run("join Steve", "world Steve the_end");
        Thread.sleep(3000);
        assertFalse(server.getLog().contains("got"));
        // Nether meets AllowedWorlds and is not a DeniedWorld, and the permission unlocks Vip, so
        // all three messages follow.
        run("world Steve nether", "perm Steve vip");
        await("[Steve] got nether");
        await("[Steve] got vip");
        await("[Steve] got not-end");
        assertFalse(server.getLog().contains("got never"));
    }

    @Test
    public void invalidRewardsAreReportedAndDisabledAtLoad() throws Exception {
        config("Main.LoginDelay", 0);
        // Twice is defined in both sections. NoCondition's ConditionInfo names a section Other
        // that doesn't exist, BadType has an unknown CountType, BadString ends in a dangling &,
        // and NoName has no DisplayName.
        rewards("""
                AdvancedRewards:
                  Twice: {DisplayName: T, ConditionInfo: Condition, PlayerMessages: ['got twice'], Condition: {CountType: PLAYTIME}}
                  NoCondition: {DisplayName: N, ConditionInfo: Other, PlayerMessages: ['got nocondition'], Condition: {CountType: PLAYTIME}}
                  BadType: {DisplayName: B, ConditionInfo: Condition, PlayerMessages: ['got badtype'], Condition: {CountType: Bogus}}
                  BadString: {DisplayName: S, ConditionInfo: 'Condition &', PlayerMessages: ['got badstring'], Condition: {CountType: PLAYTIME}}
                SimpleRewards:
                  Twice: {DisplayName: T2, CountType: PLAYTIME}
                  NoName: {CountType: PLAYTIME, PlayerMessages: ['got noname']}
                """);
        start();
        // These four reports are awaited before anyone joins. The Twice that is kept is the
        // advanced one, because its 'got twice' message arrives later.
        await("Reward Twice exists already; skipped.");
        await("Disabling reward NoCondition.");
        await("Disabling reward NoName.");
        await("No CountType Bogus found.");
        run("join Steve");
        // BadType is reported against its condition section BadType.Condition, and BadString as a
        // compile error of its ConditionInfo string.
        await("Disabling reward BadType.Condition. RewardCondition BadType.Condition has no CountType set.");
        await("Disabling reward BadString. Error at compiling the Condition.");
        await("[Steve] got twice");
        Thread.sleep(2000);
        for(String name : new String[] {"nocondition", "badtype", "badstring", "noname"})
            assertFalse(name, server.getLog().contains("got " + name));
    }

    @Test
    public void taskManagerHandsOnResultsAndLimitsParallelTasks() throws Exception {
        config();
        start();
        // The test expects the second argument 1 to limit how many tasks run at once, and checks
        // this through most.
        TaskManager tm = new TaskManager(PluginMaster.getInstance(), 1);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(3);
        Map<Integer, Object> results = new HashMap<>();
        for(int i = 0; i < 3; i++) {
            final int n = i;
            // addTaskOrder takes a task and a follow-up. The task's return value reaches the
            // follow-up as getParam(), so result n is stored under n.
            tm.addTaskOrder(new CodeExec() {
                public Object execCode() {
                    // accumulateAndGet with Math::max keeps the peak of running. For example, if
                    // two tasks overlapped, running would reach 2 and most would keep 2.
                    most.accumulateAndGet(running.incrementAndGet(), Math::max);
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException e) {
                    }
                    running.decrementAndGet();
                    return "result " + n;
                }
            }, new CodeExec() {
                public Object execCode() {
                    // Follow-ups may run on threads other than the test's, and HashMap isn't
                    // thread-safe, so writes lock on results.
                    synchronized(results) {
                        results.put(n, getParam());
                    }
                    done.countDown();
                    return null;
                }
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(1, most.get());
        assertEquals("result 2", results.get(2));
    }

    @Test
    public void taskManagerRunsEveryTaskAddedFromSeveralThreads() throws Exception {
        config();
        start();
        TaskManager tm = new TaskManager(PluginMaster.getInstance());
        CountDownLatch done = new CountDownLatch(120);
        // Four threads each add 30 tasks to one TaskManager built with no limit argument. The
        // latch of 120 reaches zero only if no task added from any thread is lost.
        for(int t = 0; t < 4; t++)
            new Thread(() -> {
                for(int i = 0; i < 30; i++)
                    tm.addTaskOrder(new CodeExec() {
                        public Object execCode() {
                            done.countDown();
                            return null;
                        }
                    });
            }).start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void pausedTaskManagerStartsTasksOnlyWhenWorkResumes() throws Exception {
        config();
        start();
        TaskManager tm = new TaskManager(PluginMaster.getInstance());
        CountDownLatch done = new CountDownLatch(3);
        // While work status is false, added tasks wait. After 1 s all three must still be pending,
        // and setting the status to true must start them.
        tm.setWorkStatus(false);
        for(int i = 0; i < 3; i++)
            tm.addTaskOrder(new CodeExec() {
                public Object execCode() {
                    done.countDown();
                    return null;
                }
            });
        assertFalse(done.await(1, TimeUnit.SECONDS));
        assertEquals(3, done.getCount());
        tm.setWorkStatus(true);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void clockKeepsRunningWhilePlayersJoinAndQuit() throws Exception {
        // Forty players stay online while forty more join and quit at once, with AfkTimer at 1.
        // The log must show no task exception. Slow's TimeMinimum is never reached, so nothing is
        // granted.
        config("Main.LoginDelay", 0, "Afk.AfkTimer", 1);
        rewards("SimpleRewards:\n  Slow: {DisplayName: S, CountType: PLAYTIME, TimeMinimum: 99999}\n");
        start();
        for(int i = 0; i < 40; i++)
            run("join P" + i);
        for(int i = 0; i < 40; i++)
            run("join Q" + i, "quit Q" + i);
        assertFalse(server.getLog().contains("generated an exception"));
    }
}
