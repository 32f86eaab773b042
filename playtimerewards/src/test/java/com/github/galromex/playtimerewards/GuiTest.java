/*
 * Tests the reward-item editor that /ptr edit opens. Slot 11 saves the items put into the editor
 * as the reward's item, slot 15 closes without saving, and a reward can be edited by only one
 * player at a time.
 */
package com.github.galromex.playtimerewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GuiTest extends StandInTest {

    private void startWithGift() throws Exception {
        config();
        rewards("SimpleRewards:\n  Gift: {DisplayName: G, CountType: PLAYTIME, TimeMinimum: 1, PermissionNeeded: gift, PlayerMessages: ['got gift']}\n");
        start();
        run("join Steve", "perm Steve ptr.edit", "Steve /ptr edit Gift");
        // The editor holds only the Save and Cancel buttons, leaving slot 13 free for the item.
        await("[Steve] opened inventory \"Reward item\" | 11: EMERALD_BLOCK x1 \"Save\" | 15: REDSTONE_BLOCK x1 \"Cancel\"");
        run("put Steve 13 DIAMOND");
    }

    @Test
    public void savedItemIsGivenWithTheReward() throws Exception {
        startWithGift();
        run("click Steve 11");
        await("[Steve] closed inventory");
        run("join Alex", "perm Alex gift");
        await("[Alex] got gift");
        await("[Alex] received DIAMOND x1");
    }

    @Test
    public void cancelSavesNothingAndTheEditorOpensAgain() throws Exception {
        startWithGift();
        run("click Steve 15");
        await("[Steve] closed inventory");
        run("Steve /ptr edit Gift");
        assertEquals(2, count("[Steve] opened inventory \"Reward item\" | 11: EMERALD_BLOCK x1 \"Save\" | 15: REDSTONE_BLOCK x1 \"Cancel\"\n"));
        run("join Alex", "perm Alex gift");
        await("[Alex] got gift");
        Thread.sleep(500);
        // After a cancel, the reward gives no item at all.
        assertFalse(server.getLog().contains("received"));
    }

    @Test
    public void aRewardIsEditedByOnePlayerAtATime() throws Exception {
        startWithGift();
        run("join Alex", "perm Alex ptr.edit", "Alex /ptr edit Gift");
        Thread.sleep(500);
        // Alex gets no editor while Steve still has Gift open.
        assertFalse(server.getLog().contains("[Alex] opened inventory"));
        // Saving frees the reward, so Alex's next try opens it.
        run("click Steve 11", "Alex /ptr edit Gift");
        await("[Alex] opened inventory \"Reward item\"");
    }
}
