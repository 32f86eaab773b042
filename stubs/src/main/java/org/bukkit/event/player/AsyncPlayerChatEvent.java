// Stand-in for Bukkit's AsyncPlayerChatEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends CancellablePlayerEvent {

    /**
     * Carries no message or recipients, unlike Bukkit's.
     */
    public AsyncPlayerChatEvent(Player who) {
        super(who);
    }
}
