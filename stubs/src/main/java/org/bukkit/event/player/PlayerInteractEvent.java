// Stand-in for Bukkit's PlayerInteractEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerInteractEvent extends CancellablePlayerEvent {

    /**
     * Carries no action, item or block.
     */
    public PlayerInteractEvent(Player who) {
        super(who);
    }
}
